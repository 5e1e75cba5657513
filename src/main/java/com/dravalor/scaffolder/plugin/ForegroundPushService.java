/*
 * Runs as a sticky foreground service that keeps a notification posted and holds a partial CPU
 * wake lock. Each start command posts the notification through startForeground and then acquires
 * the lock with a timeout, and destroying the service releases the lock. The lock lives in a
 * static field, so every instance shares it, and it is recreated lazily after onDestroy clears it.
 * Intents handed to the worker thread are only logged.
 */
package com.dravalor.scaffolder.plugin;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixroto.omni.mobile.MainActivity;
import com.ixroto.omni.mobile.R;

public class ForegroundPushService extends IntentService {

    /**
     * Fixed nonzero id, so repeated startForeground calls update one notification instead of
     * posting new ones.
     */
    private static final int NOTIFICATION_ID = -22637;
    private static final String PUSH_WAKELOCK_TAG = "PushWakeLock";
    /**
     * In milliseconds: the lock releases itself after 15 seconds even if stopWakelock never runs.
     */
    private static final int WAKELOCK_TIMEOUT = 15000;
    private static final String TAG = "ForegroundPushService";
    /**
     * Shared by all instances within the process and created on demand by getWakeLock.
     */
    private static PowerManager.WakeLock wakeLock;

    public ForegroundPushService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(TAG, "onHandleIntent: is intent null? " + ((intent == null) ? "true" : "false"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "oCreate: Creating");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: Stopping");
        stopWakelock();
        // Clearing the reference makes the next getWakeLock call create a fresh lock.
        wakeLock = null;

    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildForegroundServiceNotification());
        startWakelock();

        // START_STICKY asks the system to restart the service after it is killed, and
        // onStartCommand may then receive a null intent.
        return START_STICKY;
    }

    @SuppressLint("InvalidWakeLockTag")
    @Nullable
    private synchronized PowerManager.WakeLock getWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock stays null only when the power service is unavailable, and both callers check
        // for that.
        if (wakeLock == null) {
            // lazy loading: first call, create wakeLock via PowerManager.
            wakeLock = powerManager != null ? powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PUSH_WAKELOCK_TAG) : null;
        }
        return wakeLock;
    }

    private synchronized void startWakelock() {
        Log.i(TAG, "startWakelock");
        PowerManager.WakeLock wakelock = getWakeLock();

        if (wakelock != null) {
            // A lock that is already held is not acquired again, so a second start within 15
            // seconds does not extend the timeout.
            if (!wakelock.isHeld()) {
                wakelock.acquire(WAKELOCK_TIMEOUT);
                Log.d(TAG, "startWakelock: Wakelock acquired");
            } else {
                Log.d(TAG, "startWakelock: Not starting, wakelock is already acquired");
            }
        } else {
            Log.d(TAG, "startWakelock: Not starting. Can't acquire wakelock.");
        }
    }

    /**
     * Stops CPU wakelock.
     *
     */
    private synchronized void stopWakelock() {
        Log.i(TAG, "stopWakelock");
        // If no lock exists yet, this call creates one, which is then found not held.
        PowerManager.WakeLock wakelock = getWakeLock();
        if (wakelock != null) {
            if (wakelock.isHeld()) {
                // release can still throw if the timeout expires between the isHeld check and this
                // call, and that is logged and swallowed.
                try {
                    wakelock.release();
                    Log.d(TAG, "stopWakelock: Wakelock released");
                } catch (Throwable t) {
                    Log.d(TAG, "stopWakelock: Cannot stop, wakelock is under-locked");
                }
            } else {
                Log.d(TAG, "stopWakelock: Wakelock is not helded, not releasing");
            }
        } else {
            Log.d(TAG, "stopWakelock: Not stopping. Wakelock reference is null");
        }
    }

    private android.app.Notification buildForegroundServiceNotification() {
        // Channels exist only from API 26. On older versions the priority set on the builder
        // decides how the notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Build.VERSION.SDK_INT >= 26");
            String channelId = "ForegroundPushService-id";
            // assembling notification channel
            String channelDescription = "Foreground Push Service Notification";
            NotificationChannel channel = new NotificationChannel(channelId, "Foreground Push Service", android.app.NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.BLUE);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);

            // register notification channel now.
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not reapply these settings, so edits
            // to the values above do not reach a channel that is already registered.
            notificationManager.createNotificationChannel(channel);

            Intent intent = new Intent(this, MainActivity.class);


            // assemble foreground notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setOngoing(true);
            builder.setCategory(android.app.Notification.CATEGORY_SERVICE);
            builder.setContentTitle(this.getString(R.string.app_name));
            builder.setContentText(this.getString(R.string.foreground_service_content_text));
            builder.setSmallIcon(R.drawable.ic_launcher_transparent);
            builder.setPriority(android.app.Notification.PRIORITY_HIGH);
            builder.setChannelId(channelId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // refreshes its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // build and return notification
            return builder.build();
        } else {
            Log.i(TAG, "Build.VERSION.SDK_INT < 26");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            Intent intent = new Intent(this, MainActivity.class);
            builder.setOngoing(true)
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setContentTitle(this.getString(R.string.app_name))
                    .setContentText(this.getString(R.string.foreground_service_content_text))
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setPriority(android.app.Notification.PRIORITY_MIN)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            return builder.build();
        }
    }

}
