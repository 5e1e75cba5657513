/*
 * Promotes itself to a foreground service for an ongoing call and shows a notification that opens
 * MainActivity when tapped. The title is the caller from the "callParticipant" extra, and the body
 * is the stored or default ongoing-call text. The service allows no binding and is not restarted
 * after being killed.
 */
package com.dravalor.scaffolder.plugin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixroto.omni.mobile.MainActivity;
import com.ixroto.omni.mobile.R;

public class InCallService extends Service implements PluginConstants {
    private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 978564;

    public InCallService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        long eventUnixTimeInMs = System.currentTimeMillis();
        // A missing extra becomes an empty title, because Notification replaces a null name with
        // "".
        String caller = intent.getStringExtra("callParticipant");
        // This is this package's Notification class, not the platform one, which is written fully
        // qualified below. It is used only to derive the title and body.
        Notification notification = new Notification(context, NotificationEventType.ONGOING_CALL, FOREGROUND_SERVICE_NOTIFICATION_ID, caller, null, null, eventUnixTimeInMs, null);

        // Create pending intent
        PendingIntent tapIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        // Create notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(context, NOTIFICATION_ONGOING_CALL_CHANNEL_ID)
                    .setContentIntent(tapIntent)
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody());

            // Both branches post with the same id, so a later start replaces this notification.
            startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, notificationBuilder.build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentIntent(tapIntent)
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody());

            startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, notificationBuilder.build());
        }

        // StartCommand flag START_NOT_STICKY: if the service is killed,
        // it will not be restarted.
        return START_NOT_STICKY;
    }
}
