/*
 * Sends pushes in both payload formats through the messaging service and checks where they end up.
 * Events the app does not show reach neither a foreground client nor the bar, and instant messages
 * are grouped with a summary. A forced logout gets its own notification, and stored local strings
 * change the texts of later notifications.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.ixroto.omni.mobile.WebClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushReceptionTest extends WebClient {

  @Test
  public void outgoingMessagesAndCallProgressEventsReachNeitherTheClientNorTheBar() throws Exception {
    // Outgoing messages and three call progress events; each one must be dropped.
    JSONObject[] ignored = {
        message(new JSONObject().put("event", "im").put("direction", "out").put("id", "m1").put("From", "jane@omni.example").put("txt", "Hi").put("when", 1)),
        message(new JSONObject().put("event", "rmgroup").put("direction", "out")),
        message(new JSONObject().put("eventType", "respondCallUpdate")),
        message(new JSONObject().put("eventType", "ringing")),
        message(new JSONObject().put("eventType", "sessionProgress"))};
    WebClient client = WebClient.start();
    client.exec("FCMPlugin", "registerNotification", "[]");
    for (JSONObject payload : ignored) {
      Pushes.receive(payload);
    }
    // In the foreground with a registered client, nothing is answered.
    assertEquals(Collections.emptyList(), client.read());

    client.controller.pause();
    for (JSONObject payload : ignored) {
      Pushes.receive(payload);
    }
    // In the background, nothing is posted either.
    assertEquals(0, Pushes.notificationManager().getActiveNotifications().length);
  }

  @Test
  public void instantMessagesArePostedInTheMessageGroupWithASummary() throws Exception {
    Pushes.receive(message(new JSONObject().put("eventType", "IM").put("eventId", "e1").put("time", System.currentTimeMillis())
        .put("imnotificationParams", new JSONObject().put("fullName", "").put("primaryContact", "sip:jane@omni.example").put("msgText", "Hello"))));
    // A message in the eventType format, keyed by its eventId.
    Notification spidr = Pushes.posted("e1");
    assertEquals("fcm.notification.channel.im", spidr.getChannelId());
    assertEquals("fcm.notification.group.im", spidr.getGroup());
    // With an empty fullName, the title falls back to the primary contact without its sip: scheme.
    assertEquals("jane@omni.example", Pushes.text(spidr, Notification.EXTRA_TITLE));
    assertEquals("Hello", Pushes.text(spidr, Notification.EXTRA_TEXT));
    // A single message posts no group summary yet.
    assertNull(Pushes.posted("fcm.notification.group.im::SPiDR_INSTANT_MESSAGE"));

    // A message in the event format, keyed by its id.
    Pushes.receive(message(new JSONObject().put("event", "im").put("id", "m2").put("From", "john@omni.example").put("txt", "Hi there").put("when", 1700000000)));
    Notification cim = Pushes.posted("m2");
    assertEquals("fcm.notification.group.im", cim.getGroup());
    // Its title is the part of From before the @.
    assertEquals("john", Pushes.text(cim, Notification.EXTRA_TITLE));
    assertEquals("Hi there", Pushes.text(cim, Notification.EXTRA_TEXT));
    // With two messages in the group, a summary is posted under an id derived from the group key.
    Notification summary = Pushes.posted("fcm.notification.group.im::SPiDR_INSTANT_MESSAGE");
    assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
  }

  @Test
  public void forcedLogoutAsksToLogInAgainWithDefaultOrStoredTexts() throws Exception {
    // The same gone payload is sent twice, before and after texts are stored.
    JSONObject gone = message(new JSONObject().put("eventType", "gone").put("time", System.currentTimeMillis()));
    Pushes.receive(gone);
    // Posted under a fixed key rather than a session or message id.
    Notification logout = Pushes.posted("FORCE_LOGOUT");
    assertEquals("fcm.notification.channel.forceLogout", logout.getChannelId());
    assertEquals("Application Requires Re-login.", Pushes.text(logout, Notification.EXTRA_TITLE));
    assertEquals("Please open application and re-login.\nYou will not be receiving any message notifications until re-login.",
        Pushes.text(logout, Notification.EXTRA_TEXT));

    // A separate client start stores the strings, and the next forced logout must use them.
    WebClient.start().exec("FCMPlugin", "setLocalStrings",
        "[{\"fcm.notification.GoneTitle\":\"Session ended\",\"fcm.notification.GoneBody\":\"Log in again\"}]");
    Pushes.receive(gone);
    logout = Pushes.posted("FORCE_LOGOUT");
    assertEquals("Session ended", Pushes.text(logout, Notification.EXTRA_TITLE));
    assertEquals("Log in again", Pushes.text(logout, Notification.EXTRA_TEXT));
  }

  @Test
  public void localStringsChangeTheNextNotificationsTexts() throws Exception {
    WebClient client = WebClient.start();
    client.exec("FCMPlugin", "setLocalStrings", "[{\"fcm.notification.AcceptButton\":\"Answer\","
        + "\"fcm.notification.IgnoreButton\":\"Decline\",\"fcm.notification.MissedCall\":\"You missed a call\"}]");
    // Paused after the strings are stored, so the call is posted and its labels can be read.
    client.controller.pause();

    Pushes.receive(Pushes.call("call", "localized"));
    assertEquals("Answer", Pushes.posted("localized").actions[0].title);
    assertEquals("Decline", Pushes.posted("localized").actions[1].title);
    Pushes.receive(Pushes.call("callEnd", "localized"));
    // The idle lets the missed-call notification appear before its text is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("You missed a call", Pushes.text(Pushes.posted("localized"), Notification.EXTRA_TEXT));

    // Deleting the strings brings back the default Accept label on the next call.
    client.exec("FCMPlugin", "deleteLocalStrings", "[]");
    Pushes.receive(Pushes.call("call", "default"));
    assertNotNull(Pushes.posted("default"));
    assertEquals("Accept", Pushes.posted("default").actions[0].title);
  }

  /**
   * Wraps an event under notificationMessage, the key Pushes.receive reads.
   */
  private static JSONObject message(JSONObject notificationMessage) throws Exception {
    return new JSONObject().put("notificationMessage", notificationMessage);
  }
}
