/*
 * Checks the incoming-call screen that a call notification's full-screen intent brings up. The
 * fragment tagged Incoming call shows the caller's name, number and initial. It goes away on a
 * callEnd push or after six seconds. With the app in the background the same intent only turns the
 * screen on, and a plain start clears the bar.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixroto.omni.mobile.R;
import com.ixroto.omni.mobile.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallScreenTest extends WebClient {

  /**
   * Both flags must be set: the test masks the window flags with this pair and compares the result
   * with the pair.
   */
  private static final int SCREEN_ON_FLAGS = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

  @Test
  public void fullScreenIntentOpensTheCallScreenWhichHidesWhenTheCallEnds() throws Exception {
    WebClient client = WebClient.start(openedByFullScreenIntent("session-1"));
    View screen = callScreen(client).getView();
    assertEquals("Jane Doe", ((TextView) screen.findViewById(R.id.textViewCallerName)).getText().toString());
    assertEquals("5551234@omni.example", ((TextView) screen.findViewById(R.id.textViewCallerNumber)).getText().toString());
    View avatar = screen.findViewById(R.id.circleTextImageView);
    // A 96 by 96 canvas and layout give the avatar a size so it draws; its first drawn text must
    // be the caller name's initial.
    Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
    avatar.layout(0, 0, 96, 96);
    avatar.draw(canvas);
    assertEquals("J", shadowOf(canvas).getDrawnTextEvent(0).text);

    // The client registers so the callEnd push is delivered live, and that delivery must dismiss
    // the screen.
    client.exec("FCMPlugin", "registerNotification", "[]");
    Pushes.receive(Pushes.call("callEnd", "session-1"));
    client.read();
    assertNull(callScreen(client));
  }

  @Test
  public void callScreenHidesAfterSixSeconds() throws Exception {
    WebClient client = WebClient.start(openedByFullScreenIntent("session-2"));
    assertNotNull(callScreen(client));
    // Six seconds of main looper time must be enough for the screen to hide by itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertNull(callScreen(client));
  }

  @Test
  public void fullScreenIntentWithTheAppInTheBackgroundOnlyTurnsTheScreenOn() throws Exception {
    WebClient client = WebClient.start();
    client.controller.pause();
    // Paused first, so the full-screen intent arrives while the app is in the background.
    client.controller.newIntent(openedByFullScreenIntent("session-3"));

    assertEquals(SCREEN_ON_FLAGS, client.activity.getWindow().getAttributes().flags & SCREEN_ON_FLAGS);
    assertNull(callScreen(client));
  }

  @Test
  public void startWithoutNotificationExtrasCancelsAllNotifications() throws Exception {
    // The call is posted before start; starting without notification extras must remove it.
    Pushes.receive(Pushes.call("call", "session-4"));
    assertNotNull(Pushes.posted("session-4"));
    WebClient.start();
    assertEquals(0, Pushes.notificationManager().getActiveNotifications().length);
  }

  /** Posts an incoming call, then does what the system does with its full-screen intent. */
  private static Intent openedByFullScreenIntent(String session) throws Exception {
    Pushes.receive(Pushes.call("call", session));
    // The full-screen PendingIntent's saved intent goes to NotificationActionHandler, and the
    // activity intent it starts is what the web client is opened with.
    Intent fullScreen = shadowOf(Pushes.posted(session).fullScreenIntent).getSavedIntent();
    Robolectric.buildActivity(NotificationActionHandler.class, fullScreen).create();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  private static Fragment callScreen(WebClient client) {
    return client.activity.getFragmentManager().findFragmentByTag("Incoming call");
  }
}
