// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves.
// FCM is Google's push service and is not rebuilt: a push is handed to onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
