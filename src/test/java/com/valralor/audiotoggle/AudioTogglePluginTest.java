/*
 * Drives the AudioTogglePlugin's setAudioMode action and its interruption events against
 * Robolectric's shadow AudioManager. It checks routing flags, audio mode, focus requests and the
 * messages sent back. Each test starts its own MainActivity, and extending WebClient brings in the
 * @After hook that destroys it.
 */
package com.valralor.audiotoggle;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.ixroto.omni.mobile.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioTogglePluginTest extends WebClient {

  @Test
  public void routesSetSpeakerEarpieceAndBluetoothSco() {
    WebClient client = WebClient.start();
    AudioManager audio = audioManager(client);

    assertEquals(asList("S01 sAttempting to route to Speaker"), client.exec("AudioTogglePlugin", "setAudioMode", "[\"speaker\"]"));
    assertTrue(audio.isSpeakerphoneOn());
    assertFalse(audio.isBluetoothScoOn());

    // The btsco answer is not checked; only the Bluetooth SCO state is.
    client.exec("AudioTogglePlugin", "setAudioMode", "[\"btsco\"]");
    assertTrue(audio.isBluetoothScoOn());

    // Switching to earpiece clears both the speaker route and the Bluetooth SCO route set earlier.
    assertEquals(asList("S01 sAttempting to route to Earpiece"), client.exec("AudioTogglePlugin", "setAudioMode", "[\"earpiece\"]"));
    assertFalse(audio.isSpeakerphoneOn());
    assertFalse(audio.isBluetoothScoOn());
  }

  @Test
  public void modesSetTheAudioModeAndTakeOrReleaseFocus() {
    WebClient client = WebClient.start();
    AudioManager audio = audioManager(client);

    assertEquals(asList("S01 sRequested mode(\"ringtone\") activated, audio focus gained"),
        client.exec("AudioTogglePlugin", "setAudioMode", "[\"ringtone\"]"));
    assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    // Ringtone mode asks for transient focus.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);

    // Ducking asks for focus again with the may-duck hint, but leaves the ringtone mode set
    // earlier in place.
    client.exec("AudioTogglePlugin", "setAudioMode", "[\"duckothers\"]");
    ShadowAudioManager.AudioFocusRequest ducking = shadowOf(audio).getLastAudioFocusRequest();
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, ducking.durationHint);
    assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

    assertEquals(asList("S01 sAudio focus released."), client.exec("AudioTogglePlugin", "setAudioMode", "[\"normal\"]"));
    // Normal mode abandons the very request object that the ducking call made, then restores
    // normal mode.
    assertSame(ducking.audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test
  public void unknownModeIsAnErrorAndInCallIsLeftToWebRtcOnOrdinaryDevices() {
    WebClient client = WebClient.start();
    // An unknown mode fails with status 9 and a JSON error object that names the mode.
    assertEquals(asList("F09 {\"error_code\":1,\"error_message\":\"loud is not supported!\"}"),
        client.exec("AudioTogglePlugin", "setAudioMode", "[\"loud\"]"));

    // In this environment, incall answers OK without requesting audio focus.
    assertEquals(asList("S01 sOK"), client.exec("AudioTogglePlugin", "setAudioMode", "[\"incall\"]"));
    assertNull(shadowOf(audioManager(client)).getLastAudioFocusRequest());
  }

  @Test
  public void focusChangesReachTheClientUntilItUnregisters() {
    WebClient client = WebClient.start();
    client.exec("AudioTogglePlugin", "registerInterruptionEvents", "[]");
    client.exec("AudioTogglePlugin", "setAudioMode", "[\"ringtone\"]");
    // The listener is taken from the focus request made for ringtone mode, so calling it acts as
    // the system reporting focus changes.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager(client)).getLastAudioFocusRequest().listener;

    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // Both events arrive on the kept callback: a transient loss begins an interruption, and the
    // gain that follows ends it.
    assertEquals(asList("S11 sinterruptionBegan", "S11 sinterruptionEndedShouldResume"), client.read());

    client.exec("AudioTogglePlugin", "unregisterInterruptionEvents", "[]");
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    // After unregistering, even a full loss sends nothing back.
    assertEquals(Collections.emptyList(), client.read());
  }

  private static AudioManager audioManager(WebClient client) {
    return (AudioManager) client.activity.getSystemService(Context.AUDIO_SERVICE);
  }
}
