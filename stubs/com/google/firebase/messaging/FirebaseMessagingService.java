// Stand-in for Firebase Messaging, which can't be reached here (see README.md).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's service: FCM is not here, so whoever delivers a message calls
 * onMessageReceived, and a new registration token arrives through onNewToken.
 */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
