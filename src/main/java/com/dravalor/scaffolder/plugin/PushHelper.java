/*
 * Writes the device's power state to the debug log: power saver, Doze idling and whether the
 * battery is charging or full.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;

class PushHelper {
    private static final String TAG = "PushHelper";

    static void logPowerStatus(@NonNull Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean powerSaverMode = false;
        // isPowerSaveMode exists only from Lollipop, so older versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            powerSaverMode = (powerManager != null && powerManager.isPowerSaveMode());
        }

        // isDeviceIdleMode exists only from Marshmallow; below it a fixed message is logged
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isDeviceIdling = (powerManager != null && powerManager.isDeviceIdleMode());
            Log.d(TAG, "logPowerStatus: is device idling? (Doze mode) " + isDeviceIdling);
        } else {
            Log.d(TAG, "logPowerStatus: is device idling? " +
                    "Using below Android M, Doze mode is not available");
        }

        Log.d(TAG, "logPowerStatus: isPowerSaverModeEnabled? " + powerSaverMode);
        Log.d(TAG, "logPowerStatus: is battery charging? " + isDeviceCharging(context));
    }

    private static boolean isDeviceCharging(@NonNull Context context) {
        // Sticky broadcast: passing a null receiver just reads the last battery state
        Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Starts at 0, and a missing extra gives -1; neither equals a charging or full status, so
        // both read as not charging.
        int status = 0;

        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        // A full battery also counts as charging, as it is on power.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
