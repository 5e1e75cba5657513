/*
 * Exercises NotificationActionHandler with the intents notifications carry: ignore, tap, an
 * unintentional intent and a repeated accept. Each test checks what stays in the bar and whether
 * the main activity is opened. A further test stores and updates notifications from eight threads
 * released together and checks that none is lost.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.function.IntConsumer;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionHandlerTest {

  @Test
  public void ignoredCallIsCancelledAndItsEndPostsNoMissedCall() throws Exception {
    Pushes.receive(Pushes.call("call", "ignored"));
    // actions[1] is the ignore action; it cancels the call without opening the app.
    handle(shadowOf(Pushes.posted("ignored").actions[1].actionIntent).getSavedIntent());
    assertNull(Pushes.posted("ignored"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    // After an ignore, the call's end must not turn into a missed call.
    Pushes.receive(Pushes.call("callEnd", "ignored"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(Pushes.posted("ignored"));
  }

  @Test
  public void tapCancelsAllAndOpensTheApp() throws Exception {
    Pushes.receive(Pushes.call("call", "ringing"));
    // A message push in the second payload format, with event and id instead of eventType and
    // eventId.
    Pushes.receive(new JSONObject().put("notificationMessage", new JSONObject()
        .put("event", "im").put("id", "m1").put("From", "jane@omni.example").put("txt", "Hi").put("when", 1)));
    // Tapping the message body clears every notification, the ringing call included.
    handle(shadowOf(Pushes.posted("m1").contentIntent).getSavedIntent());

    assertEquals(0, Pushes.notificationManager().getActiveNotifications().length);
    assertOpensMainActivity();
  }

  @Test
  public void unintentionalIntentCancelsAllAndOpensTheApp() throws Exception {
    Pushes.receive(Pushes.call("call", "ringing"));
    // An intent carrying only the unIntentional flag is handled like a tap.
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

    // Replaying the same accept intent must start nothing the second time.
    handle(accept);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void pushesAndActionsStoredFromSeveralThreadsAtOnceAreAllKept() throws Exception {
    // Uses NotificationManager directly, without a web client.
    NotificationManager notifications = new NotificationManager(RuntimeEnvironment.getApplication());
    Notification[] messages = new Notification[8];
    for (int i = 0; i < messages.length; i++) {
      messages[i] = new NotificationBuilder(RuntimeEnvironment.getApplication(), new JSONObject().put("notificationMessage", new JSONObject()
          .put("event", "im").put("id", "m" + i).put("From", "jane@omni.example").put("txt", "Hi").put("when", 1))).buildNotification(true);
    }
    // Eight concurrent stores must leave eight stored notifications.
    atOnce(messages.length, i -> notifications.storeNotification(messages[i]));
    assertEquals(messages.length, notifications.getNotifications().size());

    // Each thread marks its own message with a TAP action payload, and every stored entry must
    // then read tapped.
    atOnce(messages.length, i -> notifications.updateStoredNotificationFor(new Intent().putExtra("fcm.notification.actionPayload",
        PayloadUtils.generateActionPayloadForNotification(NotificationActionType.TAP, messages[i]))));
    for (JSONObject stored : notifications.getNotifications()) {
      assertEquals("tapped", stored.getString("notificationAction"));
    }
  }

  private static void atOnce(int threads, IntConsumer work) throws InterruptedException {
    // One barrier party per thread holds each thread until all have started, so the work overlaps
    // as far as possible.
    CyclicBarrier start = new CyclicBarrier(threads);
    List<Thread> running = new ArrayList<>();
    for (int i = 0; i < threads; i++) {
      // A fresh variable on each pass, since the lambda can capture only an effectively final
      // value.
      int index = i;
      running.add(new Thread(() -> {
        try {
          start.await();
        } catch (Exception e) {
          // A broken barrier surfaces as an AssertionError inside the worker thread.
          throw new AssertionError(e);
        }
        work.accept(index);
      }));
      running.get(i).start();
    }
    // join waits for every worker before the caller checks the results.
    for (Thread thread : running) {
      thread.join();
    }
  }

  private static void handle(Intent intent) {
    Robolectric.buildActivity(NotificationActionHandler.class, intent).create();
  }

  private static void assertOpensMainActivity() {
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(opened);
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // The opened main activity must carry the handler's startedByActionHandler extra.
    assertTrue(opened.getBooleanExtra("fcm.notification.startedByActionHandler", false));
  }
}
