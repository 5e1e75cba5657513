/*
 * Receives Firebase data messages, turns their data map into JSON and drops outgoing chat echoes
 * and call progress events. On Android Q and later, the payload goes to FCMPlugin together with
 * the application context. On older versions, the service first wakes an idle device, opens
 * PushActivity if the app is dead and then passes the payload on. Any failure during parsing or
 * dispatch is logged and the message is dropped.
 */
package com.dravalor.scaffolder.plugin;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessagingService extends FirebaseMessagingService implements PluginConstants {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null) {
            try {
                // Map.toString produces the form {key=value, ...}. Android's JSON tokener accepts
                // '=' as a key separator, so it reads that text as an object.
                JSONObject jsonPayload = new JSONObject(new JSONTokener(remoteMessage.getData().toString()));
                Log.v(TAG, "Notification Data: " + jsonPayload.toString());
                if (shouldIgnoreNotification(jsonPayload)) {
                    Log.d(TAG, "onMessageReceived: ignoring notification");
                    return;
                }
                if (FCMPlugin.isGreatOrEqualThanAndroidQ()) {
                    FCMPlugin.sendPushPayload(this.getApplicationContext(), jsonPayload);
                } else {
                    // Taken first, so a non-interactive device is woken before the activity starts
                    // and the payload is sent.
                    acquireWakeLock();
                    // PushActivity is launched only when the app is not running. In the background
                    // and foreground states, the payload is handed over directly.
                    if (FCMPlugin.getApplicationState() == ApplicationState.DEAD) {
                        startPushActivity();
                    }
                    FCMPlugin.sendPushPayloadPreQ(jsonPayload);
                }
            } catch (Exception e) {
                Log.e(TAG, "RemoteMessage data can not be converted to JSON. CPaaS changed format ? " + e.getMessage());
            }
        } else {
            Log.e(TAG, "What kind of CPaaS message is this ? Can not handle this kind of message.");
        }
    }

    private boolean shouldIgnoreNotification(JSONObject jsonObject) throws JSONException {
        JSONObject notificationMessage = jsonObject.optJSONObject(NOTIFICATION_MESSAGE);
        if (notificationMessage != null) {
            // optString returns "" for a missing key, so the equals checks below never see null.
            String eventType = notificationMessage.optString(NOTIFICATION_MESSAGE_CIM_EVENT_TYPE);
            String direction = notificationMessage.optString("direction");
            // For example, an "im" event with direction "out" is skipped, while the same event
            // with "in" goes on to the event detail check.
            if ((eventType.equals("im")
                    || eventType.equals("rmgroup"))
                    && direction.equals("out")) {
                Log.d(TAG, "shouldIgnoreNotification: message direction is out, no need to trigger client");

                return true;
            }
            String eventDetailsType = notificationMessage.optString(NOTIFICATION_MESSAGE_SPiDR_EVENT_TYPE);
            if (eventDetailsType.equals("respondCallUpdate")
                    || eventDetailsType.equals("ringing")
                    || eventDetailsType.equals("sessionProgress")) {
                Log.d(TAG, "shouldIgnoreNotification: ignoring notification as the eventType = " + eventDetailsType);

                return true;
            }
        }

        return false;
    }

    private void startPushActivity() {
        Log.d(TAG, "startPushActivity");
        Intent intent = new Intent(this, PushActivity.class);
        // Required because a service has no task of its own in which to start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is taken only when the screen is off, and ACQUIRE_CAUSES_WAKEUP turns the
        // screen on. Nothing releases the lock explicitly, so the 5000 ms timeout ends it.
        if (powerManager != null && !powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, String.format("%s::%s", getPackageName(), TAG));

            wakeLock.acquire(5000);
        }
    }

}
