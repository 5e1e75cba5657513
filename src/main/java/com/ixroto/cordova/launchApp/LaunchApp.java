/*
 * Brings the app's main activity to the front and lets JavaScript add or clear the window flags
 * that show it over the lock screen. execute matches the action name, posts the matching private
 * method to the UI thread and returns true at once; any other action is logged and returns false.
 * Each worker answers its callback with OK and true, or with the exception message as an error.
 */
package com.ixroto.cordova.launchApp;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import com.ixroto.omni.mobile.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LaunchApp extends CordovaPlugin {
	private static final String TAG = "LaunchApp";
	private static final String LAUNCH_APP = "launchApp";
	private static final String ADD_LOCK_SCREEN_FLAGS = "addLockScreenFlags";
	private static final String REMOVE_LOCK_SCREEN_FLAGS = "removeLockScreenFlags";

	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 * @return True if the action was valid.
	 * @throws JSONException
	 */
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		LOG.d(TAG, "==> Action is " + action);
		if (LAUNCH_APP.equals(action)) {
			// Work is posted to the UI thread, so the true returned below only means the action
			// was accepted; the real outcome reaches JavaScript later through callbackContext.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					launchApp(callbackContext);
				}
			});
			return true;
		} else if (ADD_LOCK_SCREEN_FLAGS.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addLockScreenFlags(callbackContext);
				}
			});
			return true;
		} else if (REMOVE_LOCK_SCREEN_FLAGS.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeLockScreenFlags(callbackContext);
				}
			});
			return true;
		} else {
			LOG.e(TAG, "==> Action is not valid.");
			return false;
		}

	}

	private void launchApp(CallbackContext callbackContext) {
		try {
			LOG.d(TAG, "==> Launching app");
			// The application context is used instead of the activity itself, so the start does
			// not depend on the activity being in the foreground.
			Context context = cordova.getActivity().getApplicationContext();
			Intent launchIntent = new Intent(context, MainActivity.class);
			// A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or Android throws
			// and the catch reports the error.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
			
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.OK, true));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
	
	private void addLockScreenFlags(CallbackContext callbackContext) {
		try {
			LOG.d(TAG, "==> Lock screen flags are adding");
			Window window = cordova.getActivity().getWindow();
			// If there is no window, no flags change, yet OK is still sent.
			if (window != null) {
				int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				window.addFlags(flags);
			}
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.OK, true));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
	
	private void removeLockScreenFlags(CallbackContext callbackContext) {
		try {
			LOG.d(TAG, "==> Lock screen flags are removing");
			Window window = cordova.getActivity().getWindow();
			if (window != null) {
				// Clearing also drops FLAG_KEEP_SCREEN_ON, which addLockScreenFlags never sets, so
				// any keep-screen-on request made elsewhere on this window ends here too.
				int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				
				window.clearFlags(flags);
			}
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.OK, true));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

}
