/*
 * Sets up ACRA crash reporting when the process starts. On the first start after an install or
 * version change, it may delete the stored custom launch URL so MainActivity falls back to its
 * configured launch page. The last seen versionCode is kept in its own preference file and
 * compared with the installed one on each process start. Application.onCreate runs before any
 * activity is created, so the removal happens before MainActivity checks for a custom URL.
 */
package com.ixroto.omni.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixroto.customlaunchurl.CustomLaunchUrlManager;

import java.io.IOException;
import java.io.InputStream;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crashes are reported with a toast and only the listed fields, which include the stack trace and
 * logcat.
 */
@ReportsCrashes(
    mailTo = "crash-reports@company.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text,
    customReportContent = {
        ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT
    })
public class OmniApplication extends Application {

  private static final String TAG = "OmniApplication";

  private static final String SHARED_PREF_FILE_NAME = "container_version_store";
  private static final String KEY_VERSION_OF_LAST_RUN = "key_version_of_last_run";

  @Override
  public void onCreate() {
    super.onCreate();
    processContainerUpgrade();
  }

  /**
   * When the app version differs from the one stored at the last run, this method removes
   * the custom launch URL (key app_custom_launch_url in the CustomLaunchUrl shared preferences),
   * provided that the assets contain www/skipContentSync.JSON, so the WebView loads the embedded client.
   * The current version is then stored for the next run.
   */
  private void processContainerUpgrade() {
    boolean shouldSkipContentSyncExists = false;
    SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
    // -1 means no version has been stored yet, which counts as an update.
    int savedVersion = sharedPref.getInt(KEY_VERSION_OF_LAST_RUN, -1);
    // Stays 0 when the package lookup fails, and 0 is then stored as the last version.
    int currentVersion = 0;

    try {
      currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // For example, a stored 41 and an installed 42 differ, so the asset check runs. If both are
    // 42, the method only logs.
    if (savedVersion == -1 || currentVersion != savedVersion) {
      Log.d(TAG, "onCreate :: App was updated since last run");
      try {
        // The stream is opened only to test that the asset exists. A missing asset throws
        // IOException and leaves the flag false.
        InputStream testIfJsonExistsInput = getApplicationContext().getAssets().open("www/skipContentSync.JSON");
        shouldSkipContentSyncExists = true;
        testIfJsonExistsInput.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      if (shouldSkipContentSyncExists) {
        CustomLaunchUrlManager customLaunchUrlManager = CustomLaunchUrlManager.getInstance();
        customLaunchUrlManager.removeCustomLaunchUrl(getApplicationContext());
        Log.d(TAG, "onCreate :: Custom launch URL was deleted for the 4.0 client upgrade.");
      } else {
        Log.d(TAG, "onCreate :: Custom launch URL wasn't deleted because Omni Container is still using the 3.6 client.");
      }
      // Stored in both branches, so the check runs once per version change, not on every start.
      sharedPref.edit().putInt(KEY_VERSION_OF_LAST_RUN, currentVersion).apply();
    } else {
      Log.d(TAG, "onCreate :: App is not updated, embedded client will not be changed.");
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Initialized here because attachBaseContext runs before onCreate, so failures inside
    // processContainerUpgrade are reported too.
    ACRA.init(this);
  }
}
