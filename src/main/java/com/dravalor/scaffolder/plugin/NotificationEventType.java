/*
 * Maps push event type strings to event types, with lookup by exact string in valueOfType.
 */
package com.dravalor.scaffolder.plugin;

public enum NotificationEventType {
    RINGING("ringing"),
    CALL_UPDATE("respondCallUpdate"),
    INCOMING_CALL("call"),
    ONGOING_CALL("ongoingCall"),
    MISSED_CALL("callEnd"),
    CALL_CANCEL("callCancel"),
    /**
     * The two instant message types differ only by case, "IM" and "im", and the exact equals match
     * keeps them apart.
     */
    SPiDR_INSTANT_MESSAGE("IM"),
    CIM_INSTANT_MESSAGE("im"),
    FORCE_LOGOUT("gone");

    private final String event;

    NotificationEventType(String eventTypeString) {
        this.event = eventTypeString;
    }

    String getString() {
        return event;
    }

    static NotificationEventType valueOfType(String eventTypeString) {
        for (NotificationEventType eventType : NotificationEventType.values()) {
            if (eventType.event.equals(eventTypeString)) {
                return eventType;
            }
        }
        // Reached for unknown or null strings. NotificationBuilder catches this and builds no
        // notification.
        throw new IllegalArgumentException("No enum constant");
    }
}
