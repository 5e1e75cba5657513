/*
 * Drives the ActivityEvent and LaunchApp plugins through the Cordova bridge in a
 * Robolectric-started MainActivity. It checks both what comes back to the web side and what the
 * platform records. Extending WebClient brings in its @After hook, which destroys every activity
 * these tests start.
 */
package com.ixroto.cordova;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.ixroto.omni.mobile.MainActivity;
import com.ixroto.omni.mobile.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventAndLaunchAppTest extends WebClient {

  /**
   * These are the three window flags that addLockScreenFlags sets and removeLockScreenFlags
   * clears; masking with them ignores any other window flags.
   */
  private static final int LOCK_SCREEN_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

  @Test
  public void windowFocusChangesReachTheClientWithTheCallbackKept() {
    WebClient client = WebClient.start();
    // Registering answers nothing at once, because the callback is kept for the events that come
    // later.
    assertEquals(Collections.emptyList(), client.exec("ActivityEvent", "registerRemoteEvents", "[]"));

    client.controller.windowFocusChanged(true);
    client.controller.windowFocusChanged(false);
    // S11 is a success with the callback kept, and t and f are the true and false focus values in
    // the order they were sent.
    assertEquals(asList("S11 t", "S11 f"), client.read());
  }

  @Test
  public void launchAppStartsMainActivity() {
    WebClient client = WebClient.start();
    assertEquals(asList("S01 t"), client.exec("LaunchApp", "launchApp", "[]"));

    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // Masking keeps only the new-task bit, so other flags on the intent cannot fail the check.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void lockScreenFlagsAreAddedAndRemoved() {
    WebClient client = WebClient.start();
    assertEquals(asList("S01 t"), client.exec("LaunchApp", "addLockScreenFlags", "[]"));
    // Masking with all three flags and expecting all three proves that each one was set, not just
    // some of them.
    assertEquals(LOCK_SCREEN_FLAGS, client.activity.getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);

    assertEquals(asList("S01 t"), client.exec("LaunchApp", "removeLockScreenFlags", "[]"));
    assertEquals(0, client.activity.getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);
  }
}
