/*
 * Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics: Firebase is not served
 * by any registry here. Events are written to the log instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Writes each logged event, with its parameters, to the log under the tag "FirebaseAnalytics".
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /**
     * Names of the events the app logs.
     */
    public static class Event {
        public static final String APP_OPEN = "app_open";
    }

    /**
     * Names of the event parameters the app sets.
     */
    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }

    private FirebaseAnalytics() {
    }

    /**
     * The one instance of the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Writes the event name and its parameters to the log.
     */
    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}
