/*
 * Covers how the app starts. The splash screen hands over to MainActivity after a delay or a tap,
 * MainActivity loads the default launch URL, a background start moves the task back, and
 * Application.onCreate drops a stored custom launch URL on a version change only when the bundled
 * assets carry a marker file. The last test reruns onCreate against shared preferences it edits
 * directly, and adds a zip to the asset path to supply that marker.
 */
package com.ixroto.omni.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WebClient {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void launcherShowsSplashThenMainActivityWithTheDefaultLaunchUrl() {
    SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
    System.out.println("Showing: " + splash.getClass().getSimpleName());
    // Advancing the main looper by one second lets the splash screen's delayed hand-over run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());

    WebClient client = WebClient.start(next);
    System.out.println("Showing: " + client.activity.getClass().getSimpleName() + ", WebView loaded " + client.loadedUrl());
    assertEquals("file:///android_asset/www/index.html", client.loadedUrl());
    // Starting MainActivity also records the default launch URL in preferences.
    assertEquals("file:///android_asset/www/index.html", prefs("CustomLaunchUrl").getString("app_default_launch_url", null));
  }

  @Test
  public void tapOnSplashOpensMainActivityAtOnce() {
    SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
    splash.findViewById(android.R.id.content).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void startInBackgroundMovesTheTaskBack() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cdvStartInBackground", true);
    // The extra asks for a background start, which the shadow reports as the task moved back.
    assertTrue(shadowOf(WebClient.start(intent).activity).isTaskMovedToBack());
  }

  @Test
  public void newVersionRemovesTheCustomLaunchUrlOnlyWhenTheEmbeddedClientShipsTheMarker() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Application start has already stored the running version, which reads back here as 1.
    assertEquals(1, prefs("container_version_store").getInt("key_version_of_last_run", -1));

    prefs("CustomLaunchUrl").edit().putString("app_custom_launch_url", "https://client.example/").commit();
    prefs("container_version_store").edit().putInt("key_version_of_last_run", 0).commit();
    // Version 0 is stored as the last run and a custom URL is set. Without the marker the URL
    // survives, while the stored version is still updated to 1.
    app.onCreate();
    assertTrue(prefs("CustomLaunchUrl").contains("app_custom_launch_url"));
    assertEquals(1, prefs("container_version_store").getInt("key_version_of_last_run", -1));

    // A zip with the marker entry under assets/www, once added as an asset path, makes the marker
    // visible through the app's AssetManager.
    File marker = folder.newFile("client.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(marker))) {
      zip.putNextEntry(new ZipEntry("assets/www/skipContentSync.JSON"));
      zip.write("{}".getBytes());
    }
    // addAssetPath is not public API, so it is reached by reflection.
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), marker.getPath());
    app.onCreate();
    // The marker alone is not enough here, because the stored version already equals 1.
    assertTrue("same version keeps the URL", prefs("CustomLaunchUrl").contains("app_custom_launch_url"));

    prefs("container_version_store").edit().putInt("key_version_of_last_run", 0).commit();
    app.onCreate();
    // With the version changed and the marker present, the custom URL is removed and the stored
    // version is updated.
    assertFalse(prefs("CustomLaunchUrl").contains("app_custom_launch_url"));
    assertEquals(1, prefs("container_version_store").getInt("key_version_of_last_run", -1));
  }

  /**
   * Opens one of the test application's shared preferences files by name.
   */
  private static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }
}
