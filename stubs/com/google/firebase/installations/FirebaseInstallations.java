/*
 * Stand-in for Firebase's com.google.firebase.installations.FirebaseInstallations: Firebase is not
 * served by any registry here. The token is a random UUID made once on the device and kept in the
 * stand-in's own preferences file.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Hands out the token of this installation of the app.
 */
public class FirebaseInstallations {

    private static final String PREFERENCES = "firebase_installations_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstallations instance;

    private FirebaseInstallations() {
    }

    /**
     * The instance of the default app set up by FirebaseApp.initializeApp.
     */
    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    /**
     * A completed task with the token of this installation: made on the first call and kept, so
     * every later call (forceRefresh or not) answers the same token. The task fails when
     * FirebaseApp.initializeApp has not been called.
     */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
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
        return Task.forResult(new InstallationTokenResult(token));
    }
}
