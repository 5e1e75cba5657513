/*
 * Holds the display data for one push event: name, number, title, body, event type, id, timestamp
 * and the raw payload. The constructor derives the title and body from the event type. It reads
 * localized text from NotificationStorage and falls back to the NotificationStorageKey defaults
 * when no context is given or nothing is stored.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;

import org.json.JSONObject;

public final class Notification implements PluginConstants {

    private NotificationStorage notificationStorage;
    private String name;
    private String number;
    private String title;
    private String body;
    private NotificationEventType eventType;
    private int notificationID;
    private JSONObject payload;
    private long epochEventTime;

    Notification(Context context, NotificationEventType eventType, int notificationID, String name, String number, String body, long epochEventTime, JSONObject payload) {
        // Without a context, no storage is opened and every localized string comes from the
        // defaults.
        this.notificationStorage = (context != null) ? new NotificationStorage(context.getApplicationContext()) : null;
        this.eventType = eventType;
        this.notificationID = notificationID;
        // Normalized before generateTitle runs, so call and message titles are never null.
        this.name = ((name == null) ? "" : name);
        this.number = ((number == null) ? "" : number);
        // eventType must be assigned before this line, because generateTitle and generateBody
        // switch on it and would throw on null.
        this.title = generateTitle();
        // A non-empty body that is passed in wins. For example, an INCOMING_CALL with body "" gets
        // the stored incoming-call text instead.
        this.body = ((body == null || body.isEmpty()) ? generateBody() : body);
        this.payload = payload;
        this.epochEventTime = epochEventTime;
    }

    NotificationEventType getEventType() {
        return eventType;
    }

    int getNotificationID() {
        return notificationID;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Replaces the derived title and recomputes no other field.
     */
    void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    JSONObject getPayload() {
        return payload;
    }

    long getEpochEventTimeInMs() {
        return epochEventTime;
    }

    // MARK: Utilities
    private String generateTitle() {
        switch (eventType) {
            case INCOMING_CALL:
            case MISSED_CALL:
            case CALL_CANCEL:
            case SPiDR_INSTANT_MESSAGE:
            case CIM_INSTANT_MESSAGE:
            case ONGOING_CALL:
                // For these types the title is the name, which is "" when no name was given.
                return name;

            case FORCE_LOGOUT:
                return getAppSpecificStringFor(NotificationStorageKey.GONE_TITLE_LOCALIZATION_STORAGE_KEY);

            case CALL_UPDATE:
            case RINGING:
            default:
                // CALL_UPDATE and RINGING get the placeholder "NOP" as both title and body.
                return "NOP";
        }
    }

    private String generateBody() {
        switch (eventType) {
            case INCOMING_CALL:
                return getAppSpecificStringFor(NotificationStorageKey.INCOMING_CALL_LOCALIZATION_STORAGE_KEY);

            case MISSED_CALL:
                return getAppSpecificStringFor(NotificationStorageKey.MISSED_CALL_LOCALIZATION_STORAGE_KEY);

            case CALL_CANCEL:
                return getAppSpecificStringFor(NotificationStorageKey.ANSWERED_FROM_ANOTHER_DEVICE_LOCALIZATION_STORAGE_KEY);

            case SPiDR_INSTANT_MESSAGE:
            case CIM_INSTANT_MESSAGE:
                return DEFAULT_INSTANT_MESSAGE_BODY;

            case ONGOING_CALL:
                return getAppSpecificStringFor(NotificationStorageKey.ONGOING_CALL_LOCALIZATION_STORAGE_KEY);

            case FORCE_LOGOUT:
                return getAppSpecificStringFor(NotificationStorageKey.GONE_BODY_LOCALIZATION_STORAGE_KEY);

            case CALL_UPDATE:
            case RINGING:
            default:
                return "NOP";
        }
    }

    private String getAppSpecificStringFor(NotificationStorageKey key) {
        if (notificationStorage == null) {
            return NotificationStorageKey.resolveDefaultsFor(key);
        }

        String value = notificationStorage.getStoredStringValueFor(key);
        // A null stored value falls back to the default for the key.
        return (value != null) ? value : NotificationStorageKey.resolveDefaultsFor(key);
    }

}
