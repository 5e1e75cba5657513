/*
 * Names every preference key the notification storage uses and supplies fallback text for the
 * localizable ones. Each constant holds its preference key string. valueOfType finds a constant
 * from that string, and resolveDefaultsFor maps a constant to its default from PluginConstants.
 * The payload set and call timeout keys are the two entries that hold no text. They have no
 * default, and NotificationStorage skips them when storing or deleting localized strings. Any
 * other constant added here therefore joins the localized set automatically.
 */
package com.dravalor.scaffolder.plugin;

enum NotificationStorageKey implements PluginConstants
{
    /**
     * Key of the string set that holds notification payloads; excluded from localized string
     * handling.
     */
    NOTIFICATION_PAYLOAD_STORAGE_KEY("fcm.notification.StoredNotifications"),
    /**
     * Int preference for the incoming call timeout; also excluded from localized string handling.
     */
    CALL_TIMEOUT_STORAGE_KEY("fcm.notification.CallTimeout"),
    INCOMING_CALL_LOCALIZATION_STORAGE_KEY("fcm.notification.IncomingCall"),
    INCOMING_CALL_ACCEPT_BUTTON_LOCALIZATION_STORAGE_KEY("fcm.notification.AcceptButton"),
    INCOMING_CALL_IGNORE_BUTTON_LOCALIZATION_STORAGE_KEY("fcm.notification.IgnoreButton"),
    MISSED_CALL_LOCALIZATION_STORAGE_KEY("fcm.notification.MissedCall"),
    ONGOING_CALL_LOCALIZATION_STORAGE_KEY("fcm.notification.OngoingCall"),
    ANSWERED_FROM_ANOTHER_DEVICE_LOCALIZATION_STORAGE_KEY("fcm.notification.Answered"),
    GONE_TITLE_LOCALIZATION_STORAGE_KEY("fcm.notification.GoneTitle"),
    GONE_BODY_LOCALIZATION_STORAGE_KEY("fcm.notification.GoneBody"),
    NOTIFICATION_CALL_CHANNEL_NAME_KEY("fcm.notification.channel.name.call"),
    NOTIFICATION_CALL_CHANNEL_DESCRIPTION_KEY("fcm.notification.channel.description.call"),
    NOTIFICATION_ONGOING_CALL_CHANNEL_NAME_KEY("fcm.notification.channel.name.ongoingCall"),
    NOTIFICATION_ONGOING_CALL_CHANNEL_DESCRIPTION_KEY("fcm.notification.channel.description.ongoingCall"),
    NOTIFICATION_IM_CHANNEL_NAME_KEY("fcm.notification.channel.name.im"),
    NOTIFICATION_IM_CHANNEL_DESCRIPTION_KEY("fcm.notification.channel.description.im"),
    NOTIFICATION_MISSED_CALL_CHANNEL_NAME_KEY("fcm.notification.channel.name.missedCall"),
    NOTIFICATION_MISSED_CALL_CHANNEL_DESCRIPTION_KEY("fcm.notification.channel.description.missedCall"),
    NOTIFICATION_SUBSCRIPTION_CHANNEL_NAME_KEY("fcm.notification.channel.name.forceLogout"),
    NOTIFICATION_SUBSCRIPTION_CHANNEL_DESCRIPTION_KEY("fcm.notification.channel.description.forceLogout"),
    NOTIFICATION_CALL_CHANNEL_GROUP_NAME_KEY("fcm.notification.channel.group.call"),
    NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_NAME_KEY("fcm.notification.channel.group.ongoingCall"),
    NOTIFICATION_MESSAGE_CHANNEL_GROUP_NAME_KEY("fcm.notification.channel.group.im");

    /**
     * Preference key string. storeLocalStrings also reads localized values from the input JSON
     * under this same name.
     */
    private final String key;

    NotificationStorageKey(String key)
    {
        this.key = key;
    }

    String getString()
    {
        return key;
    }

    /**
     * Scans every constant in turn. A null or unknown string matches none, so the method throws
     * IllegalArgumentException.
     */
    static NotificationStorageKey valueOfType(String key)
    {
        for (NotificationStorageKey typeKey: NotificationStorageKey.values())
        {
            if (typeKey.key.equals(key))
            {
                return typeKey;
            }
        }
        throw new IllegalArgumentException("No enum constant");
    }

    /**
     * Every localizable constant has a case. The payload and timeout keys reach the default branch
     * and throw. A null key throws NullPointerException from the switch itself.
     */
    static String resolveDefaultsFor(NotificationStorageKey key)
    {
        switch (key)
        {
            case INCOMING_CALL_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_INCOMING_CALL_BODY;
            case INCOMING_CALL_ACCEPT_BUTTON_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_INCOMING_CALL_ACCEPT_BUTTON;
            case INCOMING_CALL_IGNORE_BUTTON_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_INCOMING_CALL_IGNORE_BUTTON;
            case MISSED_CALL_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_MISSED_CALL_BODY;
            case ONGOING_CALL_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_ONGOING_CALL_BODY;
            case ANSWERED_FROM_ANOTHER_DEVICE_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_CALL_CANCEL_BODY;
            case GONE_TITLE_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_FORCE_LOGOUT_TITLE;
            case GONE_BODY_LOCALIZATION_STORAGE_KEY:
                return DEFAULT_FORCE_LOGOUT_BODY;
            case NOTIFICATION_CALL_CHANNEL_NAME_KEY:
                return NOTIFICATION_CALL_CHANNEL_NAME;
            case NOTIFICATION_CALL_CHANNEL_DESCRIPTION_KEY:
                return NOTIFICATION_CALL_CHANNEL_DESCRIPTION;
            case NOTIFICATION_ONGOING_CALL_CHANNEL_NAME_KEY:
                return NOTIFICATION_ONGOING_CALL_CHANNEL_NAME;
            case NOTIFICATION_ONGOING_CALL_CHANNEL_DESCRIPTION_KEY:
                return NOTIFICATION_ONGOING_CALL_CHANNEL_DESCRIPTION;
            case NOTIFICATION_IM_CHANNEL_NAME_KEY:
                return NOTIFICATION_IM_CHANNEL_NAME;
            case NOTIFICATION_IM_CHANNEL_DESCRIPTION_KEY:
                return NOTIFICATION_IM_CHANNEL_DESCRIPTION;
            case NOTIFICATION_MISSED_CALL_CHANNEL_NAME_KEY:
                return NOTIFICATION_MISSED_CALL_CHANNEL_NAME;
            case NOTIFICATION_MISSED_CALL_CHANNEL_DESCRIPTION_KEY:
                return NOTIFICATION_MISSED_CALL_CHANNEL_DESCRIPTION;
            case NOTIFICATION_SUBSCRIPTION_CHANNEL_NAME_KEY:
                return NOTIFICATION_SUBSCRIPTION_CHANNEL_NAME;
            case NOTIFICATION_SUBSCRIPTION_CHANNEL_DESCRIPTION_KEY:
                return NOTIFICATION_SUBSCRIPTION_CHANNEL_DESCRIPTION;
            case NOTIFICATION_CALL_CHANNEL_GROUP_NAME_KEY:
                return NOTIFICATION_CALL_CHANNEL_GROUP_NAME;
            case NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_NAME_KEY:
                return NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_NAME;
            case NOTIFICATION_MESSAGE_CHANNEL_GROUP_NAME_KEY:
                return NOTIFICATION_MESSAGE_CHANNEL_GROUP_NAME;
            // Also catches a constant added to the enum without a matching case here.
            default:
                throw new IllegalArgumentException("No enum constant");
        }
    }
}
