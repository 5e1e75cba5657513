/*
 * Hosts the Cordova WebView and picks its start page through CustomLaunchUrlManager. On Android Q
 * and later it also shows an incoming-call full screen fragment when a notification action
 * launches it. Notification intents arrive through onCreate or onNewIntent, and both pass them to
 * handleResumeOrStart, which can show the fragment, schedule its removal, wake the screen or
 * cancel all notifications. The fragment reference is shared state: at most one fragment is shown,
 * and it is removed either by a 6 second timer or by a local broadcast that the receiver
 * registered in onCreate picks up. Window focus and night mode changes are passed on as local
 * broadcasts.
 */
package com.ixroto.omni.mobile;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dravalor.scaffolder.plugin.Notification;
import com.dravalor.scaffolder.plugin.NotificationFullScreenFragment;
import com.dravalor.scaffolder.plugin.NotificationManager;
import com.dravalor.scaffolder.plugin.PluginConstants;
import com.ixroto.customlaunchurl.CustomLaunchUrlManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements PluginConstants {

  private static final String TAG = "MainActivity";

  /**
   * Non-null while a fragment is shown, or after an attempt to remove it has failed. In both cases
   * showFullScreenFragment refuses to show a new one.
   */
  private NotificationFullScreenFragment ntfFullScreenFragment = null;
  private BroadcastReceiver ntfFullScreenIntentReceiver = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate and later passed to handleResumeOrStart.
    Intent intent = getIntent();

    super.onCreate(savedInstanceState);

    Bundle appExtras = getIntent().getExtras();
    // When launched with this extra, the task moves to the back at once, while the WebView below
    // still loads its page.
    if (appExtras != null && appExtras.getBoolean(CORDOVA_START_IN_BACKGROUND, false)) {
      moveTaskToBack(true);
    }
    CustomLaunchUrlManager manager = CustomLaunchUrlManager.getInstance();

    // A stored custom URL takes priority. getCustomLaunchUrl is called only after this check
    // because it throws when nothing valid is stored.
    if (manager.isCustomLaunchUrlEnabled(this)) {
      String customLaunchUrl = manager.getCustomLaunchUrl(this);
      loadUrl(customLaunchUrl);
      Log.d(TAG, "onCreate: Launch WebView with a custom URL: " + customLaunchUrl);
    } else {
      loadUrl(launchUrl);
      Log.d(TAG, "onCreate: Launching WebView with default URL: " + launchUrl);
    }
    // Records the configured launch URL on every creation, even when a custom URL is shown, so
    // getDefaultLaunchUrl from JavaScript can return it.
    manager.setDefaultLaunchUrl(this, launchUrl);

    // The receiver is registered first, so a hide broadcast sent after the fragment appears
    // already has a listener.
    if (isGreatOrEqualThanAndroidQ()) {
      registerReceiver();
      handleResumeOrStart(intent);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // A local broadcast, so only receivers registered with LocalBroadcastManager in this app get
    // the focus state.
    Intent windowFocusIntent = new Intent("BROADCAST_WINDOW_FOCUS");
    windowFocusIntent.putExtra("hasFocus", hasFocus);
    LocalBroadcastManager.getInstance(this).sendBroadcast(windowFocusIntent);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Only the night bits of uiMode are compared, and UI_MODE_NIGHT_UNDEFINED falls to the default
    // and sends nothing. The extra carries the full uiMode, not just the masked bits.
    switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
      case Configuration.UI_MODE_NIGHT_YES:
      case Configuration.UI_MODE_NIGHT_NO:
        Intent intent = new Intent("omni.mobile.themeDetection.receiver.Change");
        intent.putExtra("omni.mobile.themeDetection.notification.new.ui.mode", newConfig.uiMode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        break;
      default:
        break;
    }

    Log.d(TAG, "onConfigurationChanged: unknown uiMode received, no need to notify theme change: " + newConfig.uiMode);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (isGreatOrEqualThanAndroidQ()) {
      // Always overwrite these notification flags, so that a recreated activity
      // does not repeat the actions that were meant for the previous one.
      outState.putBoolean(SHOULD_SHOW_FRAGMENT, false);
      outState.putBoolean(SHOULD_ONLY_TURN_SCREEN_ON, false);
      outState.putBoolean(STARTED_BY_NOTIFICATION_ACTION_HANDLER, false);
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (isGreatOrEqualThanAndroidQ()) {
      unregisterReceiver();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Handles the new intent directly from the parameter, before super.onNewIntent runs.
    if (isGreatOrEqualThanAndroidQ()) {
      handleResumeOrStart(intent);
    }

    super.onNewIntent(intent);
  }

  /**
   * Both extras can be true at once, and then the fragment is shown and the screen is turned on.
   */
  private void handleResumeOrStart(Intent intent) {
    if (intent != null && intent.getBooleanExtra(STARTED_BY_NOTIFICATION_ACTION_HANDLER, false)) {
      if (intent.getBooleanExtra(SHOULD_SHOW_FRAGMENT, false)) {
        Log.e(TAG, String.format("handleResumeOrStart :: SHOULD_SHOW_FRAGMENT true on %s", this.toString()));
        showFullScreenFragment(new NotificationManager(this).getNotificationFromIntent(intent));

        // Removes the fragment after 6 seconds unless a broadcast removes it sooner.
        hideFullScreenFragmentWithDelay();
      }

      if (intent.getBooleanExtra(SHOULD_ONLY_TURN_SCREEN_ON, false)) {
        Log.e(TAG, String.format("handleResumeOrStart :: SHOULD_ONLY_TURN_SCREEN_ON true on %s", this.toString()));
        turnScreenOn();

        // The fragment is not hidden here, so the user can still answer or reject the call.
      }
    } else {
      // The activity was started without any notification action extras,
      // so any remaining notifications are cancelled.
      Log.e(TAG, String.format("handleResumeOrStart :: STARTED_BY_NOTIFICATION_ACTION_HANDLER false on %s", this.toString()));
      NotificationManagerCompat.from(this).cancelAll();
    }
  }

  private void showFullScreenFragment(Notification ntfData) {
    // Returns without showing anything when no notification could be read from the intent or a
    // fragment is already on screen, so repeated intents do not stack fragments.
    if (ntfData == null || ntfFullScreenFragment != null) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString(NOTIFICATION_INCOMING_CALL_FRAGMENT_CALLER_NAME, ntfData.getName());
    bundle.putString(NOTIFICATION_INCOMING_CALL_FRAGMENT_CALLER_NUMBER, ntfData.getNumber());

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ntfFullScreenFragment = new NotificationFullScreenFragment();
    ntfFullScreenFragment.setArguments(bundle);
    // The notification body serves as the fragment tag.
    ntfFullScreenFragment.show(ft, ntfData.getBody());
  }

  private void hideFullScreenFragmentWithDelay() {
    // The Handler is bound to the calling thread's looper, the main thread here, so the removal
    // runs there 6000 ms later.
    new Handler().postDelayed(this::hideFullScreenFragmentNow, 6000);
  }

  private void hideFullScreenFragmentNow() {
    // Returns at once when the fragment is already gone, for example after a broadcast removed it
    // before the timer fired.
    if (ntfFullScreenFragment == null) {
      return;
    }

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    try {
      // commitNow removes the fragment synchronously, and the field is cleared only after that
      // succeeds.
      ft.remove(ntfFullScreenFragment).commitNow();
      ntfFullScreenFragment = null;
    } catch (IllegalStateException e) {
      Log.e(TAG, "Failed to dismiss fragment.");
      e.printStackTrace();
    }
  }

  /**
   * Registers a local receiver that removes the full screen notification fragment
   * when the notification is reported as handled.
   */
  private void registerReceiver() {
    // Stops a second call from registering a second receiver.
    if (ntfFullScreenIntentReceiver != null) {
      return;
    }

    ntfFullScreenIntentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra(NOTIFICATION_HIDE_INCOMING_CALL_FRAGMENT, false)) {
          hideFullScreenFragmentNow();
          Log.e(TAG, "ntfFullScreenIntentReceiver Removing Fragment because of broadcast.");
        }
      }
    };

    LocalBroadcastManager.getInstance(this).registerReceiver(ntfFullScreenIntentReceiver, new IntentFilter(NOTIFICATION_INCOMING_CALL_FRAGMENT_INTENT));
  }

  private void unregisterReceiver() {
    // Does nothing when no receiver was ever registered.
    if (ntfFullScreenIntentReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(ntfFullScreenIntentReceiver);
    }
  }

  /**
   * Called from handleResumeOrStart when the notification only asks to wake the device. Nothing in
   * this class clears these flags, so they stay on the window.
   */
  public void turnScreenOn() {
    Window window = getWindow();
    if (window != null) {
      window.addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
  }

  private boolean isGreatOrEqualThanAndroidQ() {
    // Q is API level 29. Below it, this class skips the notification handling, the receiver and
    // the saved flags.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }
}
