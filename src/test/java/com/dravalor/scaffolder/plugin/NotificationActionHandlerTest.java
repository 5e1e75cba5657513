package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixroto.omni.mobile.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionHandlerTest {

  @Test
  public void ignoredCallIsCancelledAndItsEndPostsNoMissedCall() throws Exception {
    Pushes.receive(Pushes.call("call", "ignored"));
    handle(shadowOf(Pushes.posted("ignored").actions[1].actionIntent).getSavedIntent());
    assertNull(Pushes.posted("ignored"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    Pushes.receive(Pushes.call("callEnd", "ignored"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(Pushes.posted("ignored"));
  }

  @Test
  public void tapCancelsAllAndOpensTheApp() throws Exception {
    Pushes.receive(Pushes.call("call", "ringing"));
    Pushes.receive(new JSONObject().put("notificationMessage", new JSONObject()
        .put("event", "im").put("id", "m1").put("From", "jane@omni.example").put("txt", "Hi").put("when", 1)));
    handle(shadowOf(Pushes.posted("m1").contentIntent).getSavedIntent());

    assertEquals(0, Pushes.notificationManager().getActiveNotifications().length);
    assertOpensMainActivity();
  }

  @Test
  public void unintentionalIntentCancelsAllAndOpensTheApp() throws Exception {
    Pushes.receive(Pushes.call("call", "ringing"));
    handle(new Intent().putExtra("fcm.notification.unIntentional", true));

    assertEquals(0, Pushes.notificationManager().getActiveNotifications().length);
    assertOpensMainActivity();
  }

  @Test
  public void actionAlreadyHandledIsNotHandledTwice() throws Exception {
    Pushes.receive(Pushes.call("call", "answered"));
    Intent accept = shadowOf(Pushes.posted("answered").actions[0].actionIntent).getSavedIntent();
    handle(accept);
    assertOpensMainActivity();

    handle(accept);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  private static void handle(Intent intent) {
    Robolectric.buildActivity(NotificationActionHandler.class, intent).create();
  }

  private static void assertOpensMainActivity() {
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(opened);
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getBooleanExtra("fcm.notification.startedByActionHandler", false));
  }
}
