package com.dravalor.scaffolder.plugin;

enum NotificationStorageKey implements PluginConstants
{
    NOTIFICATION_PAYLOAD_STORAGE_KEY("fcm.notification.StoredNotifications"),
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

    private final String key;

    NotificationStorageKey(String key)
    {
        this.key = key;
    }

    String getString()
    {
        return key;
    }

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

    static String resolveDefaultsFor(NotificationStorageKey key)
    {
        switch (key)
        {
            case INCOMING_CALL_LOCALIZATION_STORAGE_KEY:
                return "Incoming call";
            case INCOMING_CALL_ACCEPT_BUTTON_LOCALIZATION_STORAGE_KEY:
                return "Accept";
            case INCOMING_CALL_IGNORE_BUTTON_LOCALIZATION_STORAGE_KEY:
                return "Ignore";
            case MISSED_CALL_LOCALIZATION_STORAGE_KEY:
                return "Missed call";
            case ONGOING_CALL_LOCALIZATION_STORAGE_KEY:
                return "Ongoing Call";
            case ANSWERED_FROM_ANOTHER_DEVICE_LOCALIZATION_STORAGE_KEY:
                return "Call answered from another device";
            case GONE_TITLE_LOCALIZATION_STORAGE_KEY:
                return "Application Requires Re-login.";
            case GONE_BODY_LOCALIZATION_STORAGE_KEY:
                return "Please open application and re-login.\nYou will not be receiving any message notifications until re-login.";
            case NOTIFICATION_CALL_CHANNEL_NAME_KEY:
                return "Incoming Call";
            case NOTIFICATION_CALL_CHANNEL_DESCRIPTION_KEY:
                return "Notification Channel for Incoming Calls";
            case NOTIFICATION_ONGOING_CALL_CHANNEL_NAME_KEY:
                return "Ongoing Call";
            case NOTIFICATION_ONGOING_CALL_CHANNEL_DESCRIPTION_KEY:
                return "Notification Channel for Ongoing Call";
            case NOTIFICATION_IM_CHANNEL_NAME_KEY:
                return "Instant Message";
            case NOTIFICATION_IM_CHANNEL_DESCRIPTION_KEY:
                return "Notification Channel for Instant Message";
            case NOTIFICATION_MISSED_CALL_CHANNEL_NAME_KEY:
                return "Missed Call";
            case NOTIFICATION_MISSED_CALL_CHANNEL_DESCRIPTION_KEY:
                return "Notification Channel for Missed Call";
            case NOTIFICATION_SUBSCRIPTION_CHANNEL_NAME_KEY:
                return "Subscription";
            case NOTIFICATION_SUBSCRIPTION_CHANNEL_DESCRIPTION_KEY:
                return "Notification Channel for Subscription";
            case NOTIFICATION_CALL_CHANNEL_GROUP_NAME_KEY:
                return "Call";
            case NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_NAME_KEY:
                return "Ongoing Call";
            case NOTIFICATION_MESSAGE_CHANNEL_GROUP_NAME_KEY:
                return "Message";
            default:
                throw new IllegalArgumentException("No enum constant");
        }
    }
}
