package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ixroto.omni.mobile.MainActivity;

public final class NotificationActionHandler extends Activity implements PluginConstants {

    private static final String TAG = "ActionHandler";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(NotificationActionHandler.this);

        if (intent.getBooleanExtra("fcm.notification.unIntentional", false)) {
            Log.e(TAG, "Something was wrong while building notification.");
            notificationManagerCompat.cancelAll();
            finish();
            startMainActivity(null, null);
        } else {
            NotificationManager notificationManager = new NotificationManager(getApplicationContext());
            if (!notificationManager.updateStoredNotificationFor(intent)) {
                Log.d(TAG, "Something was wrong while updating storage or this notification already handled before.");
                finish();
            } else {
                NotificationActionType actionType = notificationManager.getActionTypeFrom(intent);
                if (actionType != null) {
                    int notificationId = notificationManager.getNotificationIdFrom(intent);
                    finish();
                    switch (actionType) {
                        case ACCEPT:
                            notificationManagerCompat.cancel(notificationId);
                            startMainActivity(null, null);
                            break;
                        case IGNORE:
                            notificationManagerCompat.cancel(notificationId);
                            notificationManager.setGroupSummaryFor("fcm.notification.group.call");
                            break;
                        case FULL_SCREEN:
                            startMainActivity(notificationManager, intent);
                            break;
                        case TAP:
                            notificationManagerCompat.cancelAll();
                            startMainActivity(null, null);
                            break;
                        case NO_ACTION:
                            notificationManager.setGroupSummaryFor("fcm.notification.group.im");
                            break;
                        default:
                            Log.e(TAG, String.format("Doing nothing. %s should not be coming inside Intent!", actionType.toString()));
                    }
                } else {
                    Log.e(TAG, "Doing nothing. actionType should not be null !");
                    finish();
                }
            }
        }
    }

    private void startMainActivity(NotificationManager notificationManager, Intent intent) {
        Intent callIntent = new Intent(getApplicationContext(), MainActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.putExtra("fcm.notification.startedByActionHandler", true);

        if (notificationManager != null && intent != null) {
            String payloadAsStr = notificationManager.getPayloadFrom(intent);
            if (payloadAsStr != null) {
                callIntent.putExtra("fcm.notification.actionPayload", payloadAsStr);
                if (intent.getBooleanExtra("fcm.notification.shouldShowFragment", false)) {
                    callIntent.putExtra("fcm.notification.shouldShowFragment", true);
                }
            }

            if (intent.getBooleanExtra("fcm.notification.shouldOnlyTurnScreenOn", false)) {
                callIntent.putExtra("fcm.notification.shouldOnlyTurnScreenOn", true);
            }
        }
        startActivity(callIntent);
    }

}
