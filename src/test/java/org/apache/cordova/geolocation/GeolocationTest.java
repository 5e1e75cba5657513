/*
 * Tests the Geolocation plugin's permission and location paths: status reports for permissions and
 * providers, the rationale dialog followed by the system permission request, and a current
 * location delivered from the network provider. Permissions are granted through the shadow
 * application and providers are toggled through the shadow LocationManager before each action is
 * called. Answers are read back as encoded bridge messages.
 */
package org.apache.cordova.geolocation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.ixroto.omni.mobile.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest extends WebClient {

  /**
   * Status answers come back as successes whose JSON carries a code and a message.
   */
  private static final String DENIED = "S01 {\"code\":1,\"message\":\"PERMISSION_DENIED\"}";
  private static final String FOREGROUND_ONLY = "S01 {\"code\":3,\"message\":\"PERMISSION_FOREGROUND_ONLY\"}";

  @Test
  public void permissionStatusIsDeniedThenForegroundOnly() {
    WebClient client = WebClient.start();
    assertEquals(asList(DENIED), client.exec("Geolocation", "getPermissionStatus", "[]"));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // With only coarse location granted, the status moves from denied to foreground only.
    assertEquals(asList(FOREGROUND_ONLY), client.exec("Geolocation", "getPermissionStatus", "[]"));
  }

  @Test
  public void locationServicesStatusFollowsTheProviders() {
    WebClient client = WebClient.start();
    // Network on and GPS off is enough for location services to count as enabled.
    ShadowLocationManager location = providers(client, true, false);
    assertEquals(asList("S01 {\"code\":7,\"message\":\"LOCATIONENABLED\"}"), client.exec("Geolocation", "getLocationServicesStatus", "[]"));

    // With both providers off, the status reports disabled, and a permission request fails at once
    // with the same code 6.
    location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals(asList("S01 {\"code\":6,\"message\":\"LOCATIONDISABLED\"}"), client.exec("Geolocation", "getLocationServicesStatus", "[]"));
    assertEquals(asList("F09 {\"code\":6,\"message\":\"Location services are disabled.\"}"), client.exec("Geolocation", "getPermission", "[]"));
  }

  @Test
  public void requestPermissionExplainsThenAsksTheSystemAndAnswersItsChoice() throws Exception {
    WebClient client = WebClient.start();
    // The call is sent from a separate thread, like the JavaScript bridge. Nothing answers until
    // the rationale dialog and the system request have been handled.
    assertEquals(Collections.emptyList(), client.execFromBridge("Geolocation", "requestPermission", "[]"));
    ShadowActivity.PermissionsRequest request = confirmRationale(client);
    assertTrue(asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));

    // Denying both requested permissions answers the held callback with the denied status.
    client.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals(asList(DENIED), client.read());

    // A new activity is started for the granted case; the first one stays alive until the @After
    // hook destroys both.
    client = WebClient.start();
    client.exec("Geolocation", "requestPermission", "[]");
    request = confirmRationale(client);
    // The result callback alone grants nothing, so the shadow application is granted the requested
    // permissions as well.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    client.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertEquals(asList(FOREGROUND_ONLY), client.read());
  }

  @Test
  public void currentLocationComesFromTheNetworkProviderWithoutPlayServices() {
    WebClient client = WebClient.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager location = providers(client, true, true);
    // Nothing comes back until a location is reported.
    assertEquals(Collections.emptyList(), client.exec("Geolocation", "getCurrentLocation", "[]"));

    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(48.85);
    fix.setLongitude(2.35);
    // Simulating a fix on the network provider answers the pending request with code 8 and the
    // coordinates.
    location.simulateLocation(fix);
    String answer = client.read().get(0);
    assertTrue(answer, answer.startsWith("S01 {\"code\":8,\"message\":{\"latitude\":48.85,\"longitude\":2.35,"));
    assertTrue(answer, answer.contains("\"provider\":\"network\""));
  }

  /**
   * Sets both providers on the application context's LocationManager and returns its shadow for
   * later toggling.
   */
  private static ShadowLocationManager providers(WebClient client, boolean network, boolean gps) {
    ShadowLocationManager location = shadowOf((LocationManager) client.activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
    location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    return location;
  }

  /**
   * Checks the explanation dialog's text, confirms it, and returns the permission request the
   * activity made after that.
   */
  private static ShadowActivity.PermissionsRequest confirmRationale(WebClient client) {
    AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Omni needs your location to share it in calls and messages.", shadowOf(rationale).getMessage().toString());
    rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // read() idles the main looper so that the click's follow-up has run before the request is
    // fetched; the messages it pops are ignored.
    client.read();
    return shadowOf(client.activity).getLastRequestedPermission();
  }
}
