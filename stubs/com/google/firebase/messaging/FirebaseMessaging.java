/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging: Firebase is not served
 * by any registry here. The push registration token is a random UUID made once on the device and
 * kept in the stand-in's own preferences file.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Hands out the token through which push messages reach this device.
 */
public class FirebaseMessaging {

    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /**
     * The instance of the default app set up by FirebaseApp.initializeApp.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * A completed task with the registration token: made on the first call and kept, so every
     * later call answers the same token. The task fails when FirebaseApp.initializeApp has not
     * been called.
     */
    public Task<String> getToken() {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            return Task.forException(new IllegalStateException("FirebaseApp is not initialized"));
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return Task.forResult(token);
    }
}
