/*
 * Bridges push handling to the Cordova web client. Lifecycle callbacks keep a static application
 * state. Static senders, called without a plugin instance, read that state to choose between
 * handing a push straight to the registered callback and posting it to the notification bar.
 * Payloads that arrive while no callback is registered wait in stored notifications or in
 * pendingPayloads. They stay there until registerNotification, or a new intent from the
 * notification action handler, flushes them, stored ones first. execute maps each client action
 * onto NotificationManager storage, the in-call service or a one-off notification.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Cordova side of the push plugin: follows the app's state, hands pushes, stored
// notifications and token refreshes to the web client, and runs its notification actions.
public class FCMPlugin extends CordovaPlugin implements PluginConstants {
    private static final String TAG = "FCMPlugin";

    /**
     * Static, so the static senders can read it without a plugin instance; it is DEAD until
     * pluginInitialize runs, and DEAD again after onDestroy.
     */
    private static ApplicationState applicationState = ApplicationState.DEAD;
    /**
     * Open callbacks for the client's registrations; null means nobody is listening, and each
     * sender checks for null before writing to them.
     */
    private static CallbackContext notificationCallbackContext = null;
    private static CallbackContext tokenRefreshCallbackContext = null;
    /**
     * Payloads handed over by sendPushPayloadPreQ while no notification callback is registered,
     * kept in arrival order; every access synchronizes on the list itself.
     */
    private static final ArrayList<JSONObject> pendingPayloads = new ArrayList<>();

    static ApplicationState getApplicationState() {
        return applicationState;
    }

    /**
     * Q is API level 29, so this is true on Android 10 and later.
     */
    static boolean isGreatOrEqualThanAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    protected void pluginInitialize() {
        applicationState = ApplicationState.FOREGROUND;
    }

    @Override
    public void onResume(boolean multitasking) {
        applicationState = ApplicationState.FOREGROUND;
    }

    @Override
    public void onPause(boolean multitasking) {
        applicationState = ApplicationState.BACKGROUND;
    }

    /**
     * Dropping both callbacks stops the static senders from writing to a destroyed web view; with
     * the state DEAD, later pushes go to the bar or the pending list.
     */
    @Override
    public void onDestroy() {
        applicationState = ApplicationState.DEAD;
        notificationCallbackContext = null;
        tokenRefreshCallbackContext = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only an activity reopened by the notification action handler flushes stored payloads
        // here; the tests show this is how a chosen action such as accept reaches the client.
        if (intent != null && intent.getBooleanExtra(STARTED_BY_NOTIFICATION_ACTION_HANDLER, false)) {
            sendStoredNotifications(cordova.getActivity());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A fresh NotificationManager is built for every call.
        Context context = cordova.getActivity().getApplicationContext();
        NotificationManager notificationManager = new NotificationManager(context);

        switch (action) {
            case ACTION_REGISTER_NOTIFICATION_EVENTS:
                // No result is sent here: the callback stays open and receives each later payload
                // through sendNotificationPayload with keepCallback set, while the flush hands
                // over whatever arrived before registration.
                notificationCallbackContext = callbackContext;
                sendStoredNotifications(context);
                return true;

            case ACTION_REGISTER_TOKEN_REFRESH_EVENTS:
                // Also left open without an immediate answer; sendTokenRefresh writes to it later.
                tokenRefreshCallbackContext = callbackContext;
                return true;

            case ACTION_UNREGISTER_ALL_EVENTS:
                notificationCallbackContext = null;
                tokenRefreshCallbackContext = null;
                callbackContext.success();
                return true;

            case ACTION_GET_TOKEN:
                // getToken returns null until Firebase has obtained a token, and that case reaches
                // the client as an error.
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    callbackContext.success(token);
                } else {
                    callbackContext.error("Push token is not available yet.");
                }
                return true;

            case ACTION_SET_CALL_TIMEOUT_EVENT:
                // args.getInt(0) throws JSONException for a missing or non-numeric argument, which
                // leaves execute through its throws clause; the tests pass milliseconds, such as
                // 20000.
                sendBooleanResult(callbackContext, notificationManager.storeIntValueFor(NotificationStorageKey.CALL_TIMEOUT_STORAGE_KEY, args.getInt(0)));
                return true;

            case ACTION_DELETE_CALL_TIMEOUT_EVENT:
                sendBooleanResult(callbackContext, notificationManager.deleteStoredValueFor(NotificationStorageKey.CALL_TIMEOUT_STORAGE_KEY));
                return true;

            case ACTION_SHOW_ONGOING_CALL_NOTIFICATION:
                // Channels are generated before InCallService starts, with false here, whereas
                // both localization actions pass true.
                notificationManager.generateNotificationChannels(false);
                Intent inCallIntent = new Intent(context, InCallService.class);
                inCallIntent.putExtra("callParticipant", args.getString(0));
                context.startService(inCallIntent);
                callbackContext.success();
                return true;

            case ACTION_DISMISS_ONGOING_CALL_NOTIFICATION:
                context.stopService(new Intent(context, InCallService.class));
                callbackContext.success();
                return true;

            case ACTION_SHOW_MISSED_CALL_NOTIFICATION:
                // buildNotification returns null for a payload it cannot map, such as an empty
                // object, and the client then gets the error answer.
                Notification notification = new NotificationBuilder(context, args.getJSONObject(0)).buildNotification(true);
                if (notification == null) {
                    callbackContext.error("Cannot build a notification from this payload.");
                } else {
                    notificationManager.postClientSpecificNotification(notification);
                    callbackContext.success();
                }
                return true;

            case ACTION_SET_LOCALIZATION_STRINGS_EVENT:
                boolean stored = notificationManager.storeLocalStrings(args.getJSONObject(0));
                // Channels are regenerated whether or not storing succeeded, so their names follow
                // whatever strings are now stored; the client hears only the storage result.
                notificationManager.generateNotificationChannels(true);
                sendBooleanResult(callbackContext, stored);
                return true;

            case ACTION_DELETE_LOCALIZATION_STRINGS_EVENT:
                boolean deleted = notificationManager.deleteStoredLocalStrings();
                notificationManager.generateNotificationChannels(true);
                sendBooleanResult(callbackContext, deleted);
                return true;

            default:
                Log.d(TAG, "execute: illegal action: " + action);
                // Returning false tells Cordova this action was not handled.
                return false;
        }
    }

    static void sendTokenRefresh(String token) {
        if (tokenRefreshCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, token);
            // keepCallback lets the same client callback receive every later refresh; with no
            // registration the refresh is not delivered.
            result.setKeepCallback(true);
            tokenRefreshCallbackContext.sendPluginResult(result);
        }
    }

    static void sendPushPayload(Context context, JSONObject payload) {
        // A payload that maps to no notification is dropped before any delivery; the tests show
        // this for outgoing messages and call progress events.
        Notification notification = new NotificationBuilder(context, payload).buildNotification(true);
        if (notification == null) {
            Log.d(TAG, "sendPushPayload: no notification for this payload");
            return;
        }

        NotificationManager notificationManager = new NotificationManager(context);
        // Live delivery needs both the foreground state and a registered callback; in every other
        // case, including before registration, the notification goes to the bar. On the live path
        // it is also stored and passed to handleForegroundMissCallEvent.
        if (applicationState == ApplicationState.FOREGROUND && notificationCallbackContext != null) {
            notificationManager.storeNotification(notification);
            notificationManager.handleForegroundMissCallEvent(notification);
            sendNotificationPayload(notification.getPayload());
        } else {
            notificationManager.postNotification(notification);
        }
    }

    static void sendPushPayloadPreQ(JSONObject payload) {
        if (notificationCallbackContext != null) {
            sendNotificationPayload(payload);
        } else {
            // Held here until sendStoredNotifications runs with a callback registered.
            synchronized (pendingPayloads) {
                pendingPayloads.add(payload);
            }
        }
    }

    private static void sendStoredNotifications(Context context) {
        if (notificationCallbackContext == null) {
            return;
        }

        NotificationManager notificationManager = new NotificationManager(context);
        // Stored notifications go out first, then pending payloads in arrival order. The pending
        // list is emptied inside the same lock, so an add made meanwhile waits and stays for the
        // next flush.
        for (JSONObject payload : notificationManager.getNotifications()) {
            sendNotificationPayload(payload);
        }
        synchronized (pendingPayloads) {
            for (JSONObject payload : pendingPayloads) {
                sendNotificationPayload(payload);
            }
            pendingPayloads.clear();
        }
        // Stored notifications are cleared only after every one of them was sent.
        notificationManager.clearStoredNotifications();
    }

    private static void sendNotificationPayload(JSONObject payload) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, payload);
        result.setKeepCallback(true);
        // Callers check notificationCallbackContext for null first; without a registration this
        // line would throw NullPointerException.
        notificationCallbackContext.sendPluginResult(result);
    }

    private static void sendBooleanResult(CallbackContext callbackContext, boolean succeeded) {
        if (succeeded) {
            callbackContext.success();
        } else {
            callbackContext.error("Operation failed.");
        }
    }
}
