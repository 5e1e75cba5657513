/*
 * Checks that PushActivity starts ForegroundPushService and the main activity in the background,
 * then finishes during create.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.ixroto.omni.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

  @Test
  public void pushActivityStartsTheForegroundServiceAndTheAppInTheBackgroundThenFinishes() {
    PushActivity activity = Robolectric.buildActivity(PushActivity.class).create().get();
    // finish must already have been called during create.
    assertTrue(activity.isFinishing());

    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Running the start command makes the service post its foreground notification on its own
    // channel.
    ForegroundPushService pushService = Robolectric.buildService(ForegroundPushService.class, service).create().startCommand(0, 1).get();
    Notification foreground = shadowOf(pushService).getLastForegroundNotification();
    assertEquals("ForegroundPushService-id", foreground.getChannelId());
    assertEquals("Omni", Pushes.text(foreground, Notification.EXTRA_TITLE));
    assertEquals("Receiving a notification", Pushes.text(foreground, Notification.EXTRA_TEXT));

    Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The launch intent must set cdvStartInBackground.
    assertTrue(main.getBooleanExtra("cdvStartInBackground", false));
  }
}
