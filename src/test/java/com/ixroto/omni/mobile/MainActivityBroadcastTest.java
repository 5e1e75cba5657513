/*
 * Checks that MainActivity rebroadcasts window focus changes and a switch to night mode through
 * LocalBroadcastManager. It does this by registering a recording receiver for both actions and
 * driving the activity's controller.
 */
package com.ixroto.omni.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBroadcastTest extends WebClient {

  @Test
  public void windowFocusAndNightModeChangesAreBroadcast() {
    WebClient client = WebClient.start();
    List<Intent> received = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    };
    IntentFilter filter = new IntentFilter("BROADCAST_WINDOW_FOCUS");
    filter.addAction("omni.mobile.themeDetection.receiver.Change");
    // The registration is local to the process, so only broadcasts sent through
    // LocalBroadcastManager reach this receiver.
    LocalBroadcastManager.getInstance(client.activity).registerReceiver(receiver, filter);

    client.controller.windowFocusChanged(true);
    client.controller.windowFocusChanged(false);
    Configuration night = new Configuration(client.activity.getResources().getConfiguration());
    // Copies the current configuration and changes only uiMode, so the night bit is the only
    // change the activity sees.
    night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
    client.controller.configurationChange(night);
    // read() idles the main looper, which delivers the queued local broadcasts before the count is
    // checked.
    client.read();

    assertEquals(3, received.size());
    // Each default passed to getBooleanExtra is the opposite of the expected value, so a missing
    // extra fails the check.
    assertTrue(received.get(0).getBooleanExtra("hasFocus", false));
    assertFalse(received.get(1).getBooleanExtra("hasFocus", true));
    assertEquals("omni.mobile.themeDetection.receiver.Change", received.get(2).getAction());
    // The new uiMode travels as an int extra, and 0 is the default returned if the extra is
    // missing.
    assertEquals(night.uiMode, received.get(2).getIntExtra("omni.mobile.themeDetection.notification.new.ui.mode", 0));
  }
}
