/*
 * Exercises the CustomLaunchUrl plugin: reading the default URL, setting and reading a custom one,
 * seeing it loaded by the next MainActivity start, and removing it. It also checks that an address
 * without a scheme is refused.
 */
package com.ixroto.customlaunchurl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ixroto.omni.mobile.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomLaunchUrlTest extends WebClient {

  @Test
  public void customLaunchUrlIsSetReadRemovedAndLoadedOnTheNextStart() {
    WebClient client = WebClient.start();
    // An answer that starts with S01 s carries a string payload, while the f and t payloads are
    // booleans.
    assertEquals(asList("S01 sfile:///android_asset/www/index.html"), client.exec("CustomLaunchUrl", "getDefaultLaunchUrl", "[]"));
    assertEquals(asList("S01 f"), client.exec("CustomLaunchUrl", "isCustomLaunchUrlEnabled", "[]"));

    assertEquals(asList("S01 sOK"), client.exec("CustomLaunchUrl", "setCustomLaunchUrl", "[\"https://client.example/omni\"]"));
    assertEquals(asList("S01 t"), client.exec("CustomLaunchUrl", "isCustomLaunchUrlEnabled", "[]"));
    assertEquals(asList("S01 shttps://client.example/omni"), client.exec("CustomLaunchUrl", "getCustomLaunchUrl", "[]"));
    // A fresh start loads the stored custom URL, so the setting outlives the activity that wrote
    // it.
    assertEquals("https://client.example/omni", WebClient.start().loadedUrl());

    assertEquals(asList("S01 sOK"), client.exec("CustomLaunchUrl", "removeCustomLaunchUrl", "[]"));
    // Once the custom URL is removed, reading it fails with status 9 instead of falling back to
    // the default.
    assertEquals(asList("F09 sCannot retrieve the value, Custom Launch URL is not enabled"), client.exec("CustomLaunchUrl", "getCustomLaunchUrl", "[]"));
  }

  @Test
  public void urlWithoutSchemeIsRefused() {
    WebClient client = WebClient.start();
    // The refusal leaves the feature disabled, as the next check shows.
    assertEquals(asList("F09 sCannot set Custom Launch URL, URL is invalid."), client.exec("CustomLaunchUrl", "setCustomLaunchUrl", "[\"client.example/omni\"]"));
    assertEquals(asList("S01 f"), client.exec("CustomLaunchUrl", "isCustomLaunchUrlEnabled", "[]"));
  }
}
