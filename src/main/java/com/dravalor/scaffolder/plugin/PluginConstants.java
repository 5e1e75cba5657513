/*
 * Holds the shared constants of the plugin: key strings, action names, JSON field names of
 * notification messages, notification channel and group identifiers, and default display texts.
 * Interface fields are implicitly public, static and final; PayloadUtils implements the interface
 * to use them unqualified, while PushActivity names them through the interface. Changing a value
 * changes the string itself, not just its Java name, so anything that sends, stores or compares
 * that string must change with it. Several values are texts shown to users rather than keys.
 */
package com.dravalor.scaffolder.plugin;

public interface PluginConstants {
    // Miscellaneous
    String STARTED_BY_NOTIFICATION_ACTION_HANDLER = "fcm.notification.startedByActionHandler";
    /**
     * PushActivity puts this key as a boolean extra set to true on the intent that starts
     * MainActivity.
     */
    String CORDOVA_START_IN_BACKGROUND = "cdvStartInBackground";

    // Plugin actions
    String ACTION_REGISTER_NOTIFICATION_EVENTS = "registerNotification";
    String ACTION_REGISTER_TOKEN_REFRESH_EVENTS = "registerTokenRefresh";
    String ACTION_UNREGISTER_ALL_EVENTS = "unregister";
    String ACTION_GET_TOKEN = "getToken";
    String ACTION_SET_CALL_TIMEOUT_EVENT = "setCallTimeOut";
    String ACTION_DELETE_CALL_TIMEOUT_EVENT = "deleteCallTimeOut";

    String ACTION_SHOW_ONGOING_CALL_NOTIFICATION = "showOngoingCallNotification";
    String ACTION_DISMISS_ONGOING_CALL_NOTIFICATION = "dismissOngoingCallNotification";
    String ACTION_SHOW_MISSED_CALL_NOTIFICATION = "showMissedCallNotification";

    String ACTION_SET_LOCALIZATION_STRINGS_EVENT = "setLocalStrings";
    String ACTION_DELETE_LOCALIZATION_STRINGS_EVENT = "deleteLocalStrings";

    //CIM Notification message(IM, ChatMute,ChatUnmute)
    String CIM_IM_NOTIFICATION_TXT = "txt";
    String CIM_IM_NOTIFICATION_FROM = "From";

    // SPiDR Notification message(IM, ChatMute,ChatUnmute)
    String SPiDR_IM_NOTIFICATION_PARAMS = "imnotificationParams";
    String SPiDR_IM_NOTIFICATION_PARAMS_MSG_TEXT = "msgText";
    String SPiDR_IM_NOTIFICATION_PARAMS_FULL_NAME = "fullName";
    String SPiDR_IM_NOTIFICATION_PARAMS_PRIMARY_CONTACT = "primaryContact";

    //Common Notification Message Keys
    String NOTIFICATION_MESSAGE = "notificationMessage";
    String NOTIFICATION_MESSAGE_ID = "notificationID";
    String NOTIFICATION_MESSAGE_ACTION = "notificationAction";
    String NOTIFICATION_DUMMY_PAYLOAD = "isNotificationDummy";

    // CIM
    String NOTIFICATION_MESSAGE_CIM_EVENT_TYPE = "event";
    String NOTIFICATION_MESSAGE_CIM_EVENT_ID = "id";
    String NOTIFICATION_MESSAGE_CIM_EVENT_TIME = "when";

    // SPiDR
    String NOTIFICATION_MESSAGE_SPiDR_EVENT_TYPE = "eventType";
    String NOTIFICATION_MESSAGE_SPiDR_EVENT_ID = "eventId";
    /**
     * This key carries no SPiDR prefix; PayloadUtils pairs it with the SPiDR event type key inside
     * notificationMessage.
     */
    String NOTIFICATION_MESSAGE_EVENT_TIME = "time";


    //Call Notification Params
    String CALL_NOTIFICATION_PARAMS = "callNotificationParams";

    String CALL_NOTIFICATION_CALLER_NAME = "callerName";
    /**
     * A text value placed among key names, not itself a key.
     */
    String CALL_NOTIFICATION_UNKNOWN_CALLER_NAME = "Unknown Name";
    String CALL_NOTIFICATION_CALLER_DISPLAY_NUMBER = "callerDisplayNumber";

    String CALL_SESSION_PARAMS = "sessionParams";
    String CALL_SESSION_PARAMS_SESSION_DATA = "sessionData";
    String CALL_DISPOSITION_PARAMS = "callDispositionParams";

    String NOTIFICATION_ACTION_PAYLOAD = "fcm.notification.actionPayload";

    String NOTIFICATION_INCOMING_CALL_FRAGMENT_CALLER_NAME = "fcm.notification.callerName";
    String NOTIFICATION_INCOMING_CALL_FRAGMENT_CALLER_NUMBER = "fcm.notification.callerNumber";
    String NOTIFICATION_HIDE_INCOMING_CALL_FRAGMENT = "fcm.notification.HideIncomingCallFragment";

    String NOTIFICATION_STORAGE_ID = "fcm.notification.Storage";
    String NOTIFICATION_UNINTENTIONAL = "fcm.notification.unIntentional";
    String NOTIFICATION_INCOMING_CALL_FRAGMENT_INTENT = "fcm.notification.IncomingCallFragmentIntent";
    /**
     * 60000 milliseconds is 60 seconds, well inside the range of an int.
     */
    int NOTIFICATION_INCOMING_CALL_TIMEOUT_MS = 60000;

    String SHOULD_SHOW_FRAGMENT = "fcm.notification.shouldShowFragment";
    String SHOULD_ONLY_TURN_SCREEN_ON = "fcm.notification.shouldOnlyTurnScreenOn";

    // Notification Channel
    String NOTIFICATION_SUBSCRIPTION_CHANNEL_ID = "fcm.notification.channel.forceLogout";
    String NOTIFICATION_SUBSCRIPTION_CHANNEL_NAME = "Subscription";
    String NOTIFICATION_SUBSCRIPTION_CHANNEL_DESCRIPTION = "Notification Channel for Subscription";

    String NOTIFICATION_CALL_CHANNEL_ID = "fcm.notification.channel.incomingCall";
    String NOTIFICATION_CALL_CHANNEL_NAME = "Incoming Call";
    String NOTIFICATION_CALL_CHANNEL_DESCRIPTION = "Notification Channel for Incoming Calls";

    String NOTIFICATION_MISSED_CALL_CHANNEL_ID = "fcm.notification.channel.missedCall";
    String NOTIFICATION_MISSED_CALL_CHANNEL_NAME = "Missed Call";
    String NOTIFICATION_MISSED_CALL_CHANNEL_DESCRIPTION = "Notification Channel for Missed Call";

    String NOTIFICATION_ONGOING_CALL_CHANNEL_ID = "fcm.notification.channel.ongoingCall";
    String NOTIFICATION_ONGOING_CALL_CHANNEL_NAME = "Ongoing Call";
    String NOTIFICATION_ONGOING_CALL_CHANNEL_DESCRIPTION = "Notification Channel for Ongoing Call";

    String NOTIFICATION_IM_CHANNEL_ID = "fcm.notification.channel.im";
    String NOTIFICATION_IM_CHANNEL_NAME = "Instant Message";
    String NOTIFICATION_IM_CHANNEL_DESCRIPTION = "Notification Channel for Instant Message";

    // NotificationChannelGroupID
    String NOTIFICATION_MESSAGE_CHANNEL_GROUP_ID = "fcm.notification.channel.message";
    String NOTIFICATION_MESSAGE_CHANNEL_GROUP_NAME = "Message";

    /**
     * Same string as the ongoing-call channel ID above.
     */
    String NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_ID = "fcm.notification.channel.ongoingCall";
    String NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_NAME = "Ongoing Call";

    String NOTIFICATION_CALL_CHANNEL_GROUP_ID = "fcm.notification.channel.call";
    String NOTIFICATION_CALL_CHANNEL_GROUP_NAME = "Call";
    // Group Notification
    String NOTIFICATION_IM_GROUP = "fcm.notification.group.im";
    String NOTIFICATION_CALL_GROUP = "fcm.notification.group.call";

// Default text


    String DEFAULT_FORCE_LOGOUT_TITLE = "Application Requires Re-login.";
    /**
     * Contains a newline, so it shows as two lines wherever line breaks are honored.
     */
    String DEFAULT_FORCE_LOGOUT_BODY = "Please open application and re-login.\nYou will not be receiving any message notifications until re-login.";
    String DEFAULT_MISSED_CALL_BODY = "Missed call";
    String DEFAULT_ONGOING_CALL_BODY = "Ongoing Call";
    String DEFAULT_INCOMING_CALL_BODY = "Incoming call";
    String DEFAULT_INSTANT_MESSAGE_BODY = "Notification";

    String DEFAULT_CALL_CANCEL_BODY = "Call answered from another device";
    String DEFAULT_INCOMING_CALL_ACCEPT_BUTTON = "Accept";
    String DEFAULT_INCOMING_CALL_IGNORE_BUTTON = "Ignore";


}
