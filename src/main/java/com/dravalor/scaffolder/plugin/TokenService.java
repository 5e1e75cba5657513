/*
 * Logs each refreshed FCM token and hands it to FCMPlugin.sendTokenRefresh.
 */
package com.dravalor.scaffolder.plugin;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMPlugin";

    @Override
    public void onTokenRefresh() {
        // The token can be null, and it is still logged and forwarded.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + token);

        FCMPlugin.sendTokenRefresh(token);
    }
}
