// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here.
// The push server's host (a test, or the start) delivers tokens and messages by calling
// onNewToken and onMessageReceived on the service that the manifest registers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
