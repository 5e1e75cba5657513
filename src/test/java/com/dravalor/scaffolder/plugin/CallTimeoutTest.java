/*
 * Checks that an incoming call is judged by its age against the stored call timeout. A ringing
 * call older than the timeout no longer keeps the next call off the bar and reaches the client as
 * ended, while a younger one still does. The tests imply a default timeout between 30000 and 61000
 * ms.
 */
package com.dravalor.scaffolder.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixroto.omni.mobile.WebClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTimeoutTest extends WebClient {

  @Test
  public void incomingCallOlderThanTheTimeoutNoLongerBlocksAndIsReportedAsMissed() throws Exception {
    // Dated 61000 ms back, past the default timeout, so the fresh call is still posted.
    Pushes.receive(Pushes.call("call", "stale", "Jane Doe", System.currentTimeMillis() - 61000));
    Pushes.receive(Pushes.call("call", "fresh"));
    assertNotNull(Pushes.posted("fresh"));

    WebClient client = WebClient.start();
    List<String> answers = client.exec("FCMPlugin", "registerNotification", "[]");
    assertEquals(2, answers.size());
    for (String answer : answers) {
      // substring(4) drops the four-character prefix before each answer's JSON.
      JSONObject message = new JSONObject(answer.substring(4)).getJSONObject("notificationMessage");
      String session = message.getJSONObject("sessionParams").getString("sessionData");
      // The stale call must arrive as callEnd and the fresh one as call; the session string serves
      // as the failure message.
      assertEquals(session, session.equals("stale") ? "callEnd" : "call", message.getString("eventType"));
    }
  }

  @Test
  public void incomingCallYoungerThanTheTimeoutStillBlocksTheNextOne() throws Exception {
    Pushes.receive(Pushes.call("call", "ringing", "Jane Doe", System.currentTimeMillis() - 30000));
    assertNotNull(Pushes.posted("ringing"));
    Pushes.receive(Pushes.call("call", "second"));
    assertNull(Pushes.posted("second"));
  }

  @Test
  public void setCallTimeOutMovesTheLine() throws Exception {
    WebClient client = WebClient.start();
    // A 20000 ms timeout makes the 30000 ms old call stale, so here the second call is posted,
    // unlike in the previous test.
    assertEquals(asList("S01 sOK"), client.exec("FCMPlugin", "setCallTimeOut", "[20000]"));
    Pushes.receive(Pushes.call("call", "ringing", "Jane Doe", System.currentTimeMillis() - 30000));
    Pushes.receive(Pushes.call("call", "second"));
    assertNotNull(Pushes.posted("second"));
  }
}
