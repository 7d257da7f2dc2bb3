/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp: Firebase is not served by any registry
 * here. It only keeps the application context for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

/**
 * The default Firebase app: the application context handed to initializeApp.
 */
public class FirebaseApp {

    private static Context applicationContext;

    /**
     * Keeps the application context of the given context for the Firebase stand-ins.
     */
    public static void initializeApp(Context context) {
        // Returns nothing here; Firebase returns the FirebaseApp.
        applicationContext = context.getApplicationContext();
    }

    /**
     * The context given to initializeApp, or null before it was called.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
