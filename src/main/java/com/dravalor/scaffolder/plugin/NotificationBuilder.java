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

        if (jsonData == null) {
            return null;
        }

        String name = "";
        String number = "";
        String body = "";
        int notificationId = 0;
        long time = System.currentTimeMillis();

        try {
            JSONObject notificationMessage = jsonData.getJSONObject("notificationMessage");
            NotificationEventType eventType;
            try {
                eventType = NotificationEventType.valueOfType(notificationMessage.getString("eventType"));
            } catch (JSONException e) {
                eventType = NotificationEventType.valueOfType(notificationMessage.getString("event"));
            }

            switch (eventType) {
                case INCOMING_CALL:
                case MISSED_CALL:
                case CALL_CANCEL:
                    JSONObject sessionParams = notificationMessage.getJSONObject("sessionParams");
                    String sessionId = sessionParams.getString("sessionData");
                    if (!sessionId.isEmpty()) {
                        notificationId = UUID.nameUUIDFromBytes(sessionId.getBytes()).hashCode();
                    }

                    try {
                        JSONObject callNotificationParams = notificationMessage.getJSONObject("callNotificationParams");
                        number = callNotificationParams.getString("callerDisplayNumber");
                        name = callNotificationParams.getString("callerName");
                        if (name.isEmpty() || "Unknown Name".equals(name)) {
                            name = number.split("@")[0];
                        }
                    } catch (JSONException e) {
                        if (number.isEmpty()) {
                            name = "Unknown Name";
                        } else {
                            name = number.split("@")[0];
                        }
                    }
                    time = notificationMessage.getLong("time");
                    break;

                case SPiDR_INSTANT_MESSAGE:
                    notificationId = UUID.nameUUIDFromBytes(notificationMessage.getString("eventId").getBytes()).hashCode();
                    JSONObject imParams = notificationMessage.getJSONObject("imnotificationParams");
                    name = imParams.getString("fullName");
                    if (name.isEmpty()) {
                        name = imParams.getString("primaryContact");
                        name = name.replaceFirst("sip:", "");
                    }
                    body = imParams.getString("msgText");
                    time = notificationMessage.getLong("time");
                    break;

                case CIM_INSTANT_MESSAGE:
                    notificationId = UUID.nameUUIDFromBytes(notificationMessage.getString("id").getBytes()).hashCode();
                    name = notificationMessage.getString("From").split("@")[0];
                    if (name.isEmpty()) {
                        name = "Unknown Name";
                    }
                    body = notificationMessage.getString("txt");
                    long whenSeconds = notificationMessage.getLong("when");
                    time = TimeUnit.SECONDS.toMillis(whenSeconds);
                    break;

                case FORCE_LOGOUT:
                    notificationId = UUID.nameUUIDFromBytes(NotificationEventType.FORCE_LOGOUT.toString().getBytes()).hashCode();
                    time = notificationMessage.getLong("time");
                    break;

                case CALL_UPDATE:
                case RINGING:
                    Log.d(TAG, String.format("Ignore %s this means client is calling someone.", eventType.toString()));
                    return null;

                default:
                    // in any other default situation - don't do anything
            }

            if (includeDefaultData) {
                jsonData = PayloadUtils.addClientWorkFlowDefaults(jsonData, notificationId);
            }
            notification = new Notification(this.context, eventType, notificationId, name, number, body, time, jsonData);
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "Can not build Notification with the incoming JSON !");
            e.printStackTrace();
        }

        return notification;
    }

    JSONObject convertJSONIfInvalidated(long invalidationMilisecond) {
        if (isDummyPayload()) {
            return jsonData;
        }

        Notification notification = buildNotification(false);
        if (notification != null && notification.getEventType() == NotificationEventType.INCOMING_CALL) {
            long expireTime = System.currentTimeMillis();
            long timeSpent = expireTime - notification.getEpochEventTimeInMs();

            if (timeSpent >= invalidationMilisecond) {
                try {
                    notification.getPayload().getJSONObject("notificationMessage").put("eventType", NotificationEventType.MISSED_CALL.getString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return notification.getPayload();
            }
        }

        return jsonData;
    }

    Notification convertNotificationIfInvalidated(long invalidationMilisecond) {
        if (isDummyPayload()) {
            return null;
        }

        jsonData = convertJSONIfInvalidated(invalidationMilisecond);
        return buildNotification(false);
    }

    private boolean isDummyPayload() {
        try {
            boolean isDummyPayload = jsonData.getBoolean("isNotificationDummy");
            return isDummyPayload ? true : false;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

}
