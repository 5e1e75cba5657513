/*
 * Builds and parses the JSON action payloads used for notifications. The builders write a
 * notification ID and an action string into a notification's own JSON payload, changing that
 * object in place, and return it as an object or a string. The readers parse such a string back
 * into its action type, its ID or a whole Notification. Failures are reported by returning null,
 * or 0 for the ID, rather than by throwing. The class holds no state between calls.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Utility class for all payload related operations */
final class PayloadUtils implements PluginConstants {
    private static final String TAG = "PayloadUtils";

    /**
     * Private constructor so the class is only used through its static methods.
     */
    private PayloadUtils() {
    }

    /**
     * Returns null when either argument is null; otherwise takes the ID and payload from the
     * notification itself.
     */
    @Nullable
    private static String addClientWorkFlowForAction(@Nullable Notification notification,
                                                     @Nullable NotificationActionType actionType) {
        if (notification != null && actionType != null) {
            return generateStringActionPayload(actionType,
                    notification.getNotificationID(), notification.getPayload());
        }
        return null;
    }

    @Nullable
    static String generateStringActionPayload(@NonNull NotificationActionType actionType,
                                              int notificationId,
                                              @Nullable JSONObject payload) {
        // A null payload or a failed put gives a null string instead of a JSON text.
        JSONObject actionPayload = generateJSONActionPayload(actionType, notificationId, payload);
        return (actionPayload != null) ? actionPayload.toString() : null;
    }

    /**
     * Writes into the given payload, so the caller's object changes and the same reference is
     * returned. Example: {"a":1} with TAP and 7 becomes
     * {"a":1,"notificationID":7,"notificationAction":<TAP string>}.
     */
    @Nullable
    private static JSONObject generateJSONActionPayload(@NonNull NotificationActionType actionType,
                                                        int notificationId,
                                                        @Nullable JSONObject payload) {
        // The annotation is not enforced at runtime, so a null action still ends here and returns
        // null.
        if (payload != null && actionType != null) {
            try {
                payload.put(NOTIFICATION_MESSAGE_ID, notificationId);
                payload.put(NOTIFICATION_MESSAGE_ACTION, actionType.getString());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to add action to payload");
                e.printStackTrace();
                // If the second put fails after the first, the object already holds the ID, but
                // null is returned anyway.
                payload = null;
            }
            return payload;
        }
        return null;
    }

    @Nullable
    static NotificationActionType getActionTypeFrom(@Nullable String payloadData) {
        // Null returns at once, without parsing or logging.
        if (payloadData == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(payloadData);
            JSONObject payload = new JSONObject(tokener);
            // A missing action key makes getString throw, and failures from the enum lookup are
            // caught too, so all of these return null.
            return NotificationActionType.valueOfType(
                    payload.getString(NOTIFICATION_MESSAGE_ACTION));
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "Unknown payload data!");
            return null;
        }
    }


    @Nullable
    static JSONObject addClientWorkFlowDefaults(@NonNull JSONObject payload, int notificationId) {
        // Tags the payload with NO_ACTION and returns that same, now changed, object.
        return generateJSONActionPayload(NotificationActionType.NO_ACTION, notificationId, payload);
    }

    @Nullable
    static String addClientWorkFlowIgnored(@Nullable Notification notification) {
        return addClientWorkFlowForAction(notification, NotificationActionType.IGNORE);
    }

    @Nullable
    static String addClientWorkFlowDefaults(@Nullable Notification notification) {
        return addClientWorkFlowForAction(notification, NotificationActionType.NO_ACTION);
    }

    /**
     * Returns notificationID. Returns 0 on error
     */
    static int getNotificationIdFrom(@Nullable String payloadData) {
        // Reads back the ID that generateJSONActionPayload stored under the same key.
        try {
            JSONTokener tokener = new JSONTokener(payloadData);
            JSONObject payload = new JSONObject(tokener);
            return payload.getInt(NOTIFICATION_MESSAGE_ID);
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "Unknown payload data!");
            return 0;
        }
    }

    @Nullable
    static Notification getNotificationFromPayload(@NonNull Context context,
                                                   @Nullable String payloadData) {
        JSONTokener tokener;
        try {
            tokener = new JSONTokener(payloadData);
            JSONObject payload = new JSONObject(tokener);
            // The whole parsed payload goes to NotificationBuilder; an exception caught from
            // parsing or building gives null.
            NotificationBuilder notificationBuilder = new NotificationBuilder(context, payload);
            return notificationBuilder.buildNotification(false);
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "Unknown payload data!");
            return null;
        }
    }

    @Nullable
    static String generateActionPayloadForGroupNotification(@NonNull JSONObject payload,
                                                            int notificationID) {
        // Group notifications are always tagged with TAP, whatever the caller's intent.
        return generateStringActionPayload(NotificationActionType.TAP, notificationID, payload);
    }

    @Nullable
    static String generateActionPayloadForNotification(@NonNull NotificationActionType action,
                                                       @Nullable Notification notification) {
        if (notification != null && action != null) {
            return generateStringActionPayload(action, notification.getNotificationID(),
                    notification.getPayload());
        }
        return null;
    }

    @Nullable
    static JSONObject generateDummyPayloadFor(@Nullable NotificationEventType type) {
        // Null type gives null, with no object built.
        if (type == null) {
            return null;
        }
        JSONObject payload = null;
        try {
            // Example result: {"isNotificationDummy":true,"notificationMessage":{"eventType":<type
            // string>,"time":<current ms>}}.
            payload = new JSONObject()
                    .put(NOTIFICATION_DUMMY_PAYLOAD, true)
                    .put(NOTIFICATION_MESSAGE, new JSONObject()
                            .put(NOTIFICATION_MESSAGE_SPiDR_EVENT_TYPE, type.getString())
                            .put(NOTIFICATION_MESSAGE_EVENT_TIME, System.currentTimeMillis()));
        } catch (JSONException e) {
            // The assignment happens only after the whole chain succeeds, so on failure payload is
            // still null and null is returned.
            e.printStackTrace();
        }
        return payload;
    }
}
