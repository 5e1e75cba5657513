// Stand-in for Firebase's FirebaseInstanceIdService, which no registry here serves.
// FCM is Google's push service and is not rebuilt: a token refresh is handed to onTokenRefresh directly.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
