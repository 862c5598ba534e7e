// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), FirebaseMessagingService: the
// push service needs Google Play services and Google's servers, which these machines lack. A push host (a test)
// delivers a message by calling onMessageReceived(new RemoteMessage(bundle)) on the created service, and a new
// token by calling onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
