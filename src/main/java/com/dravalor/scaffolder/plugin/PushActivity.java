/*
 * A trampoline activity that starts ForegroundPushService, logs the power state, then starts
 * MainActivity with a start-in-background flag and closes itself.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixroto.omni.mobile.MainActivity;

// Starts the foreground push service, logs the power status and launches
// the main activity in the background, then finishes immediately.
public class PushActivity extends Activity {
    private static final String TAG = "PushActivity";




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPushForegroundService(this);
        PushHelper.logPowerStatus(this);
        startMainActivity();

        finish();
    }

    /**
     * Static so it can be given any Activity; it uses startService, not startForegroundService.
     */
    static void startPushForegroundService(Activity activity) {
        Log.d(TAG, "startPushForegroundService");
        Intent serviceIntent = new Intent(activity, ForegroundPushService.class);
        activity.startService(serviceIntent);
    }

    private void startMainActivity() {
        Log.d(TAG, "startMainActivity");
        Intent intent = new Intent(this, MainActivity.class);
        // Boolean extra under the shared key, set to true.
        intent.putExtra(PluginConstants.CORDOVA_START_IN_BACKGROUND, true);
        // Puts MainActivity in a new task, since this activity finishes right after starting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
