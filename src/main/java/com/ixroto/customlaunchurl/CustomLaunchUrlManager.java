/*
 * Keeps two launch URLs in one private SharedPreferences file: a custom URL, which is written only
 * after it passes a scheme check, and a default URL recorded by the caller. A single lazily
 * created instance is shared. Every public and package method is synchronized on it, so calls
 * through the manager run one at a time. Whether the custom URL is enabled depends on whether its
 * key is present, not on its value.
 */
package com.ixroto.customlaunchurl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.regex.Pattern;

import org.json.JSONException;

public class CustomLaunchUrlManager {

  private static final String SHARED_PREF_FILE_NAME = "CustomLaunchUrl";
  private static final String APP_CUSTOM_LAUNCH_URL_KEY = "app_custom_launch_url";
  private static final String APP_DEFAULT_LAUNCH_URL_KEY = "app_default_launch_url";

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static CustomLaunchUrlManager instance;

  private CustomLaunchUrlManager() {
  }

  public static CustomLaunchUrlManager getInstance() {
    if (instance == null) {
      synchronized (CustomLaunchUrlManager.class) {
        if (instance == null) {
          instance = new CustomLaunchUrlManager();
        }
      }
    }

    return instance;
  }

  public synchronized boolean isCustomLaunchUrlEnabled(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Activity.MODE_PRIVATE);
    return sharedPreferences.contains(APP_CUSTOM_LAUNCH_URL_KEY);
  }

  /**
   * Throws IllegalArgumentException when the key is absent (read as "") or the stored text fails
   * the scheme check, so callers check isCustomLaunchUrlEnabled first or catch it.
   */
  public synchronized String getCustomLaunchUrl(Activity activity) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREF_FILE_NAME, Activity.MODE_PRIVATE);
    String customLaunchUrl = sharedPreferences.getString(APP_CUSTOM_LAUNCH_URL_KEY, "");

    if (isValidFileAddress(customLaunchUrl)) {
      return customLaunchUrl;
    } else {
      throw new IllegalArgumentException("File URL is cannot be " + (TextUtils.isEmpty(customLaunchUrl) ? "empty. Use is isCustomLaunchUrlEnabled method before using getCustomLaunchUrl method" : customLaunchUrl));
    }
  }

  private synchronized boolean isValidFileAddress(String url) {
    Pattern pattern = Pattern.compile("^[a-z-]+://");
    return pattern.matcher(url).find();
  }

  public synchronized void removeCustomLaunchUrl(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    // Removes the key only when it exists, so a second call does nothing.
    if (isCustomLaunchUrlEnabled(context)) {
      editor.remove(APP_CUSTOM_LAUNCH_URL_KEY);
      editor.apply();
    }
  }

  synchronized boolean setCustomLaunchUrl(Activity activity, String customUrl) throws JSONException {
    // An invalid URL returns false and leaves any previously stored custom URL untouched.
    if (isValidFileAddress(customUrl)) {
      SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREF_FILE_NAME, Activity.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(APP_CUSTOM_LAUNCH_URL_KEY, customUrl);
      editor.apply();

      return true;
    }

    return false;
  }

  /**
   * Returns "" when setDefaultLaunchUrl has never run.
   */
  synchronized String getDefaultLaunchUrl(Activity activity) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREF_FILE_NAME, Activity.MODE_PRIVATE);
    return sharedPreferences.getString(APP_DEFAULT_LAUNCH_URL_KEY, "");
  }

  /**
   * Stores any string without validation, including "".
   */
  public synchronized void setDefaultLaunchUrl(Activity activity, String defaultUrl) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREF_FILE_NAME, Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(APP_DEFAULT_LAUNCH_URL_KEY, defaultUrl);
    editor.apply();
  }

}
