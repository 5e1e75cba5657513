/*
 * Turns a push payload JSON into a Notification by reading the event type, a stable id, the name
 * and number, the body and the event time from the message object. It can add client workflow
 * defaults through PayloadUtils before building. The invalidation methods rebuild from the same
 * payload, and they rewrite an incoming call older than a given age in place as a missed call.
 * Both the defaults step and the conversion replace the payload field.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationBuilder implements PluginConstants {

    private static final String TAG = "NotificationBuilder";
    private JSONObject jsonData;
    private Context context;

    NotificationBuilder(Context context, JSONObject jsonData) {
        this.context = context;
        this.jsonData = jsonData;
    }

    Notification buildNotification(boolean includeDefaultData) {
        Notification notification = null;

        // Null data gives null. So do unknown event types, missing required keys, and ringing or
        // call update events.
        if (jsonData == null) {
            return null;
        }

        String name = "";
        String number = "";
        String body = "";
        int notificationId = 0;
        long time = System.currentTimeMillis();

        try {
            JSONObject notificationMessage = jsonData.getJSONObject(NOTIFICATION_MESSAGE);
            NotificationEventType eventType;
            try {
                // The SPiDR event type key is tried first, and the CIM key is read only when it is
                // absent. An unknown type string throws IllegalArgumentException, which the outer
                // catch turns into a null result.
                eventType = NotificationEventType.valueOfType(notificationMessage.getString(NOTIFICATION_MESSAGE_SPiDR_EVENT_TYPE));
            } catch (JSONException e) {
                eventType = NotificationEventType.valueOfType(notificationMessage.getString(NOTIFICATION_MESSAGE_CIM_EVENT_TYPE));
            }

            switch (eventType) {
                case INCOMING_CALL:
                case MISSED_CALL:
                case CALL_CANCEL:
                    JSONObject sessionParams = notificationMessage.getJSONObject(CALL_SESSION_PARAMS);
                    String sessionId = sessionParams.getString(CALL_SESSION_PARAMS_SESSION_DATA);
                    if (!sessionId.isEmpty()) {
                        // nameUUIDFromBytes is deterministic, so events with the same session id
                        // get the same notification id. An empty session id leaves the id at 0.
                        notificationId = UUID.nameUUIDFromBytes(sessionId.getBytes()).hashCode();
                    }

                    try {
                        JSONObject callNotificationParams = notificationMessage.getJSONObject(CALL_NOTIFICATION_PARAMS);
                        number = callNotificationParams.getString(CALL_NOTIFICATION_CALLER_DISPLAY_NUMBER);
                        name = callNotificationParams.getString(CALL_NOTIFICATION_CALLER_NAME);
                        // Falls back to the part of the number before '@'. For example,
                        // "5551234@host" becomes "5551234".
                        if (name.isEmpty() || CALL_NOTIFICATION_UNKNOWN_CALLER_NAME.equals(name)) {
                            name = number.split("@")[0];
                        }
                    } catch (JSONException e) {
                        // If the params object or the number is missing, number is still "" and
                        // the name becomes the unknown-caller constant. If only the name key is
                        // missing, the number's user part is used.
                        if (number.isEmpty()) {
                            name = CALL_NOTIFICATION_UNKNOWN_CALLER_NAME;
                        } else {
                            name = number.split("@")[0];
                        }
                    }
                    time = notificationMessage.getLong(NOTIFICATION_MESSAGE_EVENT_TIME);
                    break;

                case SPiDR_INSTANT_MESSAGE:
                    notificationId = UUID.nameUUIDFromBytes(notificationMessage.getString(NOTIFICATION_MESSAGE_SPiDR_EVENT_ID).getBytes()).hashCode();
                    JSONObject imParams = notificationMessage.getJSONObject(SPiDR_IM_NOTIFICATION_PARAMS);
                    name = imParams.getString(SPiDR_IM_NOTIFICATION_PARAMS_FULL_NAME);
                    if (name.isEmpty()) {
                        name = imParams.getString(SPiDR_IM_NOTIFICATION_PARAMS_PRIMARY_CONTACT);
                        // Removes the first "sip:", so "sip:5551234@host" becomes "5551234@host".
                        name = name.replaceFirst("sip:", "");
                    }
                    body = imParams.getString(SPiDR_IM_NOTIFICATION_PARAMS_MSG_TEXT);
                    time = notificationMessage.getLong(NOTIFICATION_MESSAGE_EVENT_TIME);
                    break;

                case CIM_INSTANT_MESSAGE:
                    notificationId = UUID.nameUUIDFromBytes(notificationMessage.getString(NOTIFICATION_MESSAGE_CIM_EVENT_ID).getBytes()).hashCode();
                    name = notificationMessage.getString(CIM_IM_NOTIFICATION_FROM).split("@")[0];
                    if (name.isEmpty()) {
                        name = CALL_NOTIFICATION_UNKNOWN_CALLER_NAME;
                    }
                    body = notificationMessage.getString(CIM_IM_NOTIFICATION_TXT);
                    long whenSeconds = notificationMessage.getLong(NOTIFICATION_MESSAGE_CIM_EVENT_TIME);
                    // CIM events carry seconds, unlike the millisecond field used above. For
                    // example, 12 becomes 12000.
                    time = TimeUnit.SECONDS.toMillis(whenSeconds);
                    break;

                case FORCE_LOGOUT:
                    // Derived from the constant name, so every logout shares one id.
                    notificationId = UUID.nameUUIDFromBytes(NotificationEventType.FORCE_LOGOUT.toString().getBytes()).hashCode();
                    time = notificationMessage.getLong(NOTIFICATION_MESSAGE_EVENT_TIME);
                    break;

                case CALL_UPDATE:
                case RINGING:
                    Log.d(TAG, String.format("Ignore %s this means client is calling someone.", eventType.toString()));
                    return null;

                // ONGOING_CALL reaches this case with id 0, an empty name and body, and the
                // current time.
                default:
                    // in any other default situation - don't do anything
            }

            if (includeDefaultData) {
                // Reassigns the field, so later calls on this builder see the enriched payload.
                jsonData = PayloadUtils.addClientWorkFlowDefaults(jsonData, notificationId);
            }
            notification = new Notification(this.context, eventType, notificationId, name, number, body, time, jsonData);
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "Can not build Notification with the incoming JSON !");
            e.printStackTrace();
        }

        return notification;
    }

    JSONObject convertJSONIfInvalidated(long invalidationMilliseconds) {
        if (isDummyPayload()) {
            return jsonData;
        }

        Notification notification = buildNotification(false);
        // Built without defaults, so the Notification's payload is the same object as jsonData,
        // and the put below changes jsonData too.
        if (notification != null && notification.getEventType() == NotificationEventType.INCOMING_CALL) {
            long timeSpent = System.currentTimeMillis() - notification.getEpochEventTimeInMs();

            // Example: with a limit of 30000 and an event 45000 ms old, 45000 ≥ 30000, so the type
            // is rewritten to "callEnd".
            if (timeSpent >= invalidationMilliseconds) {
                try {
                    notification.getPayload().getJSONObject(NOTIFICATION_MESSAGE).put(NOTIFICATION_MESSAGE_SPiDR_EVENT_TYPE, NotificationEventType.MISSED_CALL.getString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return notification.getPayload();
            }
        }

        return jsonData;
    }

    Notification convertNotificationIfInvalidated(long invalidationMilliseconds) {
        if (isDummyPayload()) {
            return null;
        }

        // A stale incoming call therefore comes back as a MISSED_CALL notification. Any other
        // payload is rebuilt unchanged.
        jsonData = convertJSONIfInvalidated(invalidationMilliseconds);
        return buildNotification(false);
    }

    private boolean isDummyPayload() {
        try {
            // A missing key, a non-boolean value or a null payload all count as not dummy.
            return jsonData.getBoolean(NOTIFICATION_DUMMY_PAYLOAD);
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

}
