/*
 * Maps notification actions to the strings used for them in intents, and back.
 */
package com.dravalor.scaffolder.plugin;

public enum NotificationActionType {
    FULL_SCREEN("fullScreen"),
    NO_ACTION("noAction"),
    ACCEPT("accept"),
    REJECT("reject"),
    IGNORE("ignore"),
    TAP("tapped");

    private final String action;

    NotificationActionType(String actionString) {
        this.action = actionString;
    }

    String getString() {
        return action;
    }

    /**
     * Linear search by exact string. For example, "tapped" gives TAP, while an unknown or null
     * string throws IllegalArgumentException.
     */
    static NotificationActionType valueOfType(String actionTypeString) {
        for (NotificationActionType actionType : NotificationActionType.values()) {
            if (actionType.action.equals(actionTypeString)) {
                return actionType;
            }
        }
        throw new IllegalArgumentException("No enum constant");
    }
}
