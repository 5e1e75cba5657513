/*
 * An activity started from notification actions that does all its work in onCreate and finishes
 * without showing anything. It first records the action through this package's
 * NotificationManager, which returns false when the update fails or the notification was already
 * handled. Only after that does it cancel notifications, update group summaries or open
 * MainActivity, depending on the action type. A notification flagged as built in error clears all
 * notifications and opens MainActivity directly.
 */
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

        if (intent.getBooleanExtra(NOTIFICATION_UNINTENTIONAL, false)) {
            Log.e(TAG, "Something was wrong while building notification.");
            // Removes every notification from this app, not only the one acted on.
            notificationManagerCompat.cancelAll();
            // finish only schedules the close, and the code after it still runs, so MainActivity
            // is still started.
            finish();
            startMainActivity(null, null);
        } else {
            // This resolves to the NotificationManager in this package, since the platform class
            // is not imported.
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
                            // ACCEPT removes only this notification and opens the app.
                            notificationManagerCompat.cancel(notificationId);
                            startMainActivity(null, null);
                            break;
                        case IGNORE:
                            notificationManagerCompat.cancel(notificationId);
                            // IGNORE removes this notification and then updates the call group
                            // summary.
                            notificationManager.setGroupSummaryFor(NOTIFICATION_CALL_GROUP);
                            break;
                        case FULL_SCREEN:
                            // FULL_SCREEN leaves the notification posted and forwards the payload
                            // and flags to MainActivity.
                            startMainActivity(notificationManager, intent);
                            break;
                        case TAP:
                            notificationManagerCompat.cancelAll();
                            startMainActivity(null, null);
                            break;
                        case NO_ACTION:
                            notificationManager.setGroupSummaryFor(NOTIFICATION_IM_GROUP);
                            break;
                        // REJECT has no case of its own, so it lands here and is only logged.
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
        // This extra is set on every launch from this handler.
        callIntent.putExtra(STARTED_BY_NOTIFICATION_ACTION_HANDLER, true);

        if (notificationManager != null && intent != null) {
            String payloadAsStr = notificationManager.getPayloadFrom(intent);
            if (payloadAsStr != null) {
                callIntent.putExtra(NOTIFICATION_ACTION_PAYLOAD, payloadAsStr);
                // SHOULD_SHOW_FRAGMENT is forwarded only when a payload was found, whereas
                // SHOULD_ONLY_TURN_SCREEN_ON below is forwarded regardless.
                if (intent.getBooleanExtra(SHOULD_SHOW_FRAGMENT, false)) {
                    callIntent.putExtra(SHOULD_SHOW_FRAGMENT, true);
                }
            }

            if (intent.getBooleanExtra(SHOULD_ONLY_TURN_SCREEN_ON, false)) {
                callIntent.putExtra(SHOULD_ONLY_TURN_SCREEN_ON, true);
            }
        }
        startActivity(callIntent);
    }

}
