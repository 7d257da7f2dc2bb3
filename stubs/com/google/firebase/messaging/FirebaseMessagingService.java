/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: Firebase is not
 * served by any registry here. Nothing delivers messages on its own: a run or a test calls
 * onMessageReceived with a RemoteMessage, or onNewToken with a token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that receives push messages and new tokens.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called with each push message received.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when the device gets a new push token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
