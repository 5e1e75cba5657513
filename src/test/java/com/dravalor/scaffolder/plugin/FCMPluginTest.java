/*
 * Drives the plugin through a started web client under Robolectric. Registration, pausing and new
 * intents move the app between foreground and background, and pushes enter through Pushes.receive.
 * Each test checks the client's answers, read back as strings, or what lands in the notification
 * bar and in started services.
 */
package com.dravalor.scaffolder.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixroto.omni.mobile.WebClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMPluginTest extends WebClient {

  @Test
  public void registeredClientInTheForegroundReceivesThePush() throws Exception {
    WebClient client = WebClient.start();
    client.exec("FCMPlugin", "registerNotification", "[]");

    // Foreground with a registered client: the push reaches the client with action noAction and
    // nothing is posted.
    Pushes.receive(Pushes.call("call", "session-1"));
    List<String> answers = client.read();
    assertEquals(1, answers.size());
    // substring(4) strips the four-character prefix each answer carries before its JSON.
    JSONObject payload = new JSONObject(answers.get(0).substring(4));
    assertEquals("call", payload.getJSONObject("notificationMessage").getString("eventType"));
    assertEquals("noAction", payload.getString("notificationAction"));
    assertNull(Pushes.posted("session-1"));
  }

  @Test
  public void backgroundCallIsPostedWithAcceptAndIgnoreThenItsEndAsMissedCall() throws Exception {
    WebClient client = WebClient.start();
    // Pausing sets the background state, so pushes are posted instead of delivered.
    client.controller.pause();

    Pushes.receive(Pushes.call("call", "session-2"));
    Notification call = Pushes.posted("session-2");
    assertEquals("fcm.notification.channel.incomingCall", call.getChannelId());
    assertEquals("Jane Doe", call.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Incoming call", call.extras.getString(Notification.EXTRA_TEXT));
    // Index 0 is accept and index 1 is ignore; other tests pick the actions by these positions.
    assertEquals("Accept", call.actions[0].title);
    assertEquals("Ignore", call.actions[1].title);

    Pushes.receive(Pushes.call("callEnd", "session-2"));
    // The missed-call notification is expected only after the main looper has run, so the test
    // idles it for a second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Same session key, same notification id, so the missed call takes the place of the incoming
    // call.
    Notification missed = Pushes.posted("session-2");
    assertEquals("fcm.notification.channel.missedCall", missed.getChannelId());
    assertEquals("Jane Doe", missed.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void acceptOnTheNotificationReachesTheRegisteredClient() throws Exception {
    WebClient client = WebClient.start();
    client.exec("FCMPlugin", "registerNotification", "[]");
    client.controller.pause();
    Pushes.receive(Pushes.call("call", "session-3"));

    // Replays an accept tap: the saved PendingIntent launches NotificationActionHandler, and the
    // activity intent it starts is delivered to the running activity, whose onNewIntent flushes
    // the stored action.
    Intent accept = shadowOf(Pushes.posted("session-3").actions[0].actionIntent).getSavedIntent();
    Robolectric.buildActivity(NotificationActionHandler.class, accept).create();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    client.controller.newIntent(opened).resume();

    List<String> answers = client.read();
    assertEquals(1, answers.size());
    assertEquals("accept", new JSONObject(answers.get(0).substring(4)).getString("notificationAction"));
    // Accepting also removes the call from the bar.
    assertNull(Pushes.posted("session-3"));
  }

  @Test
  public void tokenAndItsRefreshReachTheClient() {
    WebClient client = WebClient.start();
    String token = FirebaseInstanceId.getInstance().getToken();
    // getToken answers at once with the current token.
    assertEquals(asList("S01 s" + token), client.exec("FCMPlugin", "getToken", "[]"));

    client.exec("FCMPlugin", "registerTokenRefresh", "[]");
    // The refresh arrives later on the open registerTokenRefresh callback, so it is read back
    // rather than returned by exec.
    Robolectric.setupService(TokenService.class).onTokenRefresh();
    assertEquals(asList("S11 s" + token), client.read());
  }

  @Test
  public void setLocalStringsRenamesTheChannels() {
    WebClient client = WebClient.start();
    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "setLocalStrings", "[{\"fcm.notification.channel.name.call\":\"Appels entrants\"}]"));
    // The new name applies at once because the channels are regenerated after storing.
    assertEquals("Appels entrants", Pushes.notificationManager().getNotificationChannel("fcm.notification.channel.incomingCall").getName());

    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "deleteLocalStrings", "[]"));
    // Deleting the strings restores the default channel name.
    assertEquals("Incoming Call", Pushes.notificationManager().getNotificationChannel("fcm.notification.channel.incomingCall").getName());
  }

  @Test
  public void ongoingCallNotificationRunsInCallServiceInTheForeground() {
    WebClient client = WebClient.start();
    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "showOngoingCallNotification", "[\"Jane Doe\"]"));

    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Running the start command makes the service go foreground, which exposes its notification.
    InCallService service = Robolectric.buildService(InCallService.class, started).create().startCommand(0, 1).get();
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertEquals("fcm.notification.channel.ongoingCall", ongoing.getChannelId());
    assertEquals("Jane Doe", ongoing.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ongoing Call", ongoing.extras.getString(Notification.EXTRA_TEXT));

    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "dismissOngoingCallNotification", "[]"));
    // Dismissing must stop InCallService.
    assertEquals(InCallService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void showMissedCallNotificationPostsAMissedCallAndAnOngoingCallOnItsOwnChannel() throws Exception {
    WebClient client = WebClient.start();
    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "showMissedCallNotification", "[" + Pushes.call("callEnd", "session-4") + "]"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("Missed call", Pushes.posted("session-4").extras.getString(Notification.EXTRA_TEXT));

    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "showMissedCallNotification", "[{\"notificationMessage\":{\"eventType\":\"ongoingCall\"}}]"));
    // An ongoingCall event is posted on the ongoing-call channel.
    assertEquals("fcm.notification.channel.ongoingCall", shadowOf(Pushes.notificationManager()).getNotification(0).getChannelId());

    // An empty object builds no notification, so the answer is an error, prefixed F09.
    assertTrue(client.exec("FCMPlugin", "showMissedCallNotification", "[{}]").get(0).startsWith("F09 "));
  }
}
