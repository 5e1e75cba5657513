/*
 * Checks that the MediaDeviceManager plugin lists microphones and cameras from Robolectric's
 * shadowed audio and camera services, and shows toasts when headsets or Bluetooth devices connect.
 * Each listing test fills a shadow service first, calls an action through WebClient.exec, and then
 * parses the single success answer into a JSON array with answer(). Extending WebClient brings in
 * its @After hook, which destroys the activities these tests start.
 */
package com.ixroto.cordova;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.ixroto.omni.mobile.WebClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDeviceManagerTest extends WebClient {

  @Test
  public void audioDeviceListNamesWiredBluetoothAndUsbInputsAndSkipsOthers() throws Exception {
    WebClient client = WebClient.start();
    AudioManager audioManager = (AudioManager) client.activity.getSystemService(Context.AUDIO_SERVICE);
    // The four inputs include a telephony one, so the list must drop that one and keep the wired,
    // Bluetooth and USB inputs in the order given.
    shadowOf(audioManager).setInputDevices(asList(
        input(AudioDeviceInfo.TYPE_WIRED_HEADSET), input(AudioDeviceInfo.TYPE_TELEPHONY),
        input(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), input(AudioDeviceInfo.TYPE_USB_DEVICE)));

    JSONArray devices = answer(client.exec("MediaDeviceManager", "getAudioDeviceList", "[]"));
    // Three of the four inputs survive, because the telephony input is skipped.
    assertEquals(3, devices.length());
    assertEquals("Wired Microphone", devices.getJSONObject(0).getString("label"));
    assertEquals("Bluetooth Microphone", devices.getJSONObject(1).getString("label"));
    assertEquals("USB Microphone", devices.getJSONObject(2).getString("label"));
    assertEquals("audioinput", devices.getJSONObject(0).getString("kind"));
  }

  @Test
  public void videoDeviceListGroupsBackFrontAndExternalCamerasSortedByGroup() throws Exception {
    WebClient client = WebClient.start();
    CameraManager cameraManager = (CameraManager) client.activity.getSystemService(Context.CAMERA_SERVICE);
    // The cameras are added in back, front, external order, with ids 0, 1 and 2.
    shadowOf(cameraManager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK));
    shadowOf(cameraManager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT));
    shadowOf(cameraManager).addCamera("2", camera(CameraMetadata.LENS_FACING_EXTERNAL));

    JSONArray cameras = answer(client.exec("MediaDeviceManager", "getVideoDeviceList", "[]"));
    assertEquals(3, cameras.length());
    // The answer is ordered by groupId, not by id. The front camera gets group 0 and comes first
    // even though its id is 1; the back camera gets group 1 and the external camera gets group 2.
    assertEquals("{\"deviceID\":\"1\",\"groupId\":\"0\",\"kind\":\"videoinput\",\"label\":\"Front Camera\"}", cameras.getString(0));
    assertEquals("{\"deviceID\":\"0\",\"groupId\":\"1\",\"kind\":\"videoinput\",\"label\":\"Back Camera\"}", cameras.getString(1));
    assertEquals("{\"deviceID\":\"2\",\"groupId\":\"2\",\"kind\":\"videoinput\",\"label\":\"External Camera\"}", cameras.getString(2));
  }

  @Test
  public void headsetAndBluetoothConnectionsShowToasts() {
    WebClient client = WebClient.start();
    // The broadcasts below are sent only after initialization has run.
    client.exec("MediaDeviceManager", "mediaDeviceManagerInitialize", "[]");

    client.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    // read() idles the main looper, which delivers the broadcast before the toast text is checked.
    client.read();
    assertEquals("Wired device connected", ShadowToast.getTextOfLatestToast());
    client.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    client.read();
    assertEquals("Wired device disconnected", ShadowToast.getTextOfLatestToast());
    client.activity.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
    client.read();
    assertEquals("Bluetooth connected", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Builds an input device with only its type set.
   */
  private static AudioDeviceInfo input(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }

  /**
   * Builds camera characteristics that carry only the lens-facing value.
   */
  private static CameraCharacteristics camera(int lensFacing) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
    return characteristics;
  }

  /**
   * Unwraps the one expected answer. It must start with "S01 ", meaning success, no kept callback
   * and status 1, and everything after those four characters is the JSON payload.
   */
  private static JSONArray answer(List<String> messages) throws Exception {
    assertEquals(1, messages.size());
    assertEquals("S01 ", messages.get(0).substring(0, 4));
    return new JSONArray(messages.get(0).substring(4));
  }
}
