/*
 * Routes JavaScript calls from the Cordova bridge to the shared CustomLaunchUrlManager and turns
 * each result into a success or error callback. Each action name maps to one manager method. The
 * current activity serves as the context for every preference read or write.
 */
package com.ixroto.customlaunchurl;

import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomLaunchUrl extends CordovaPlugin {

  private final String TAG = getClass().getSimpleName();

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    CustomLaunchUrlManager manager = CustomLaunchUrlManager.getInstance();

    if (action.equals("setCustomLaunchUrl")) {
      // A null or missing argument becomes "", which fails the manager's scheme check, so the call
      // reports an error and stores nothing.
      String customLaunchUrl = args.isNull(0) ? "" : args.getString(0);

      if (manager.setCustomLaunchUrl(cordova.getActivity(), customLaunchUrl)) {
        callbackContext.success();
      } else {
        callbackContext.error("Cannot set Custom Launch URL, URL is invalid.");
      }

      return true;
    }

    if (action.equals("isCustomLaunchUrlEnabled")) {
      boolean isEnabled = manager.isCustomLaunchUrlEnabled(cordova.getActivity());
      // Sent as a boolean OK result, so the caller gets true or false rather than a string.
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isEnabled));

      return true;
    }

    if (action.equals("removeCustomLaunchUrl")) {
      manager.removeCustomLaunchUrl(cordova.getActivity());
      callbackContext.success();

      return true;
    }

    if (action.equals("getCustomLaunchUrl")) {
      try {
        // The manager throws when no valid URL is stored, for example after removeCustomLaunchUrl,
        // and that case becomes the error callback.
        callbackContext.success(manager.getCustomLaunchUrl(cordova.getActivity()));
      } catch (IllegalArgumentException e) {
        callbackContext.error("Cannot retrieve the value, Custom Launch URL is not enabled");
      }

      return true;
    }

    if (action.equals("getDefaultLaunchUrl")) {
      // Holds whatever MainActivity recorded on its last creation, and "" before that.
      String defaultLaunchUrl = manager.getDefaultLaunchUrl(cordova.getActivity());

      if (!TextUtils.isEmpty(defaultLaunchUrl)) {
        callbackContext.success(defaultLaunchUrl);
      } else {
        callbackContext.error("Default launch URL is empty.");
      }

      return true;
    }

    // Unknown actions get an error callback and a false return.
    Log.d(TAG, "execute: illegal action: " + action);
    callbackContext.error("illegal action: " + action);
    return false;
  }
}
