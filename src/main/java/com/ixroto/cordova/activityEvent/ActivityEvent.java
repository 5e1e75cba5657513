package com.ixroto.cordova.activityEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityEvent extends CordovaPlugin{

	private static final String TAG = "ActivityEvent";

	private CallbackContext savedCallbackContext;
	private BroadcastReceiver activityEventReceiver;
	private IntentFilter intentFilter;

	private static final String ACTION_EVENT = "registerRemoteEvents";
	
/**
 * Executes the request and returns PluginResult.
 *
 * @param action The action to execute.
 * @param args JSONArry of arguments for the plugin.
 * @param callbackContext The callback context used when calling back into JavaScript.
 * @return True if the action was valid.
 * @throws JSONException
 */
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean status = false;
		try{
			if (ACTION_EVENT.equals(action)) {
				// Each registerRemoteEvents call replaces the stored callback, so only the most
				// recent JavaScript caller receives focus events.
				this.savedCallbackContext = callbackContext;
				// add listeners
				registerEvents();
				status = true;
			} else {
				status = false;
			}
		} catch(Exception e){
			// On an exception the error goes to JavaScript and execute still returns false.
			callbackContext.error(e.getMessage());
		}
		return status;
	}

	/**
	 * Called when the plugin is destroyed.
	 */
	public void onDestroy() {
		removeListeners();
	}

	/**
	 * Called when the plugin is reset.
	 */
	public void onReset() {
		removeListeners();
	}

	/**
	 * Stop the window focus receiver.
	 */
	private void removeListeners() {
		if (activityEventReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(activityEventReceiver);
				// Cleared only after a successful unregister; if unregistering throws, the
				// reference is kept and the next call tries again.
				activityEventReceiver = null;
			} catch (Exception e) {
				LOG.e(TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	    * 
	    * Register required event to notify JS
	    */

	   private void registerEvents(){
			
			// Any earlier receiver is unregistered first, so repeated registrations never leave
			// two receivers delivering each focus change twice.
			removeListeners();
			// Only local broadcasts with exactly this action arrive here, so the sender must use
			// LocalBroadcastManager and the same action string.
			intentFilter = new IntentFilter("BROADCAST_WINDOW_FOCUS");
			activityEventReceiver = new BroadcastReceiver() {
	        	@Override
	            public  void onReceive(Context context, Intent intent) {
				    Bundle extras = intent.getExtras();
					// A missing "hasFocus" extra reads as false.
					boolean status = extras.getBoolean("hasFocus");
					sendEvent(status);
	        	}	
				};
			LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(activityEventReceiver,intentFilter);
	 }
	
	/**
	 * Success method
	 * Pass the focus state to the saved callback function, keeping the callback alive.
	 * @param status
	 */
	private void sendEvent(boolean status) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, status);
		// Keeping the callback lets the same JavaScript callback receive every later focus change,
		// not just the first.
		result.setKeepCallback(true);
		this.savedCallbackContext.sendPluginResult(result);
	}

}
