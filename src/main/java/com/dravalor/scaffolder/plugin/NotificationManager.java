/*
 * Turns the app's Notification objects into Android system notifications, stores and filters them,
 * and links their tap and button actions back to the NotificationActionHandler activity.
 * postNotification first records each notification in NotificationStorage and uses the stored call
 * state to drop or rewrite call events. Both posting entry points then go either to an Android O
 * path that uses channels or to a legacy NotificationCompat path. Each posted notification gets
 * PendingIntents whose extras carry a payload built by PayloadUtils, and message and missed-call
 * notifications are bundled under a group summary that is recounted on each post. The methods that
 * call NotificationStorage check for it first and return early, or return an empty, false or null
 * result, when the manager was built without a context.
 */
package com.dravalor.scaffolder.plugin;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixroto.omni.mobile.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Unqualified constants such as NOTIFICATION_CALL_CHANNEL_ID and NOTIFICATION_ACTION_PAYLOAD are
 * not declared in this class and reach it by implementing PluginConstants.
 */
public final class NotificationManager implements PluginConstants
{
    /**
     * Used as the log tag and also as the suffix of the wake lock tag in acquireWakeLock.
     */
    private final static String TAG = "NotificationManager";
    /**
     * Application context, or null when the constructor was given null; the posting, channel and
     * intent helpers dereference it without their own check.
     */
    private Context context;
    /**
     * Created only when a context exists, so the many null checks on this field also guard against
     * a missing context.
     */
    private NotificationStorage notificationStorage;
    // Constructor
    // -----------

    /**
     * Keeps the application context of the given context; a null context
     * leaves the manager without context and storage.
     *
     * @param context
     */
    public NotificationManager(Context context)
    {
        // Keeping the application context rather than the caller's context means this object does
        // not hold on to an Activity that may be destroyed.
        this.context = (context != null) ? context.getApplicationContext() : null;
        this.notificationStorage = (this.context != null) ? new NotificationStorage(this.context) : null;
    }

    // Public Interface
    // ----------------
    void clearStoredNotifications()
    {
        // Does nothing without storage, so clearing before the manager has a context is silently
        // skipped.
        if(this.notificationStorage != null)
        {
            this.notificationStorage.clearStoredNotifications();
        }
    }

    ArrayList<JSONObject> getNotifications()
    {
        if(this.notificationStorage == null)
        {
            // Returns a new empty list instead of null, so callers can iterate the result without
            // a null check.
            return new ArrayList<>();
        }

        return this.notificationStorage.getNotifications();
    }

    void storeNotification(Notification notification)
    {
        // A null notification or a missing storage is ignored without any error or return value.
        if(notification != null)
        {
            if(this.notificationStorage != null)
            {
                this.notificationStorage.storeNotification(notification);
            }
        }
    }

    /**
     * This method is to be used by the Client for posting client specific
     * notifications. This method will only post the supplied Notification,
     * without storing it.
     *
     * @param notification
     */
    void postClientSpecificNotification(Notification notification)
    {
        // Unlike postNotification, this path neither stores the notification nor applies the
        // call-state filtering; it still needs storage because the builders read localized button
        // and channel strings from it.
        if((notification == null) || (this.context == null) || (this.notificationStorage == null))
        {
            return;
        }

        Log.d(TAG, String.format("postClientSpecificNotification called for notification ID(%d)",
                    notification.getNotificationID()));

        // Each posting helper repeats this version check itself and returns at once on the wrong
        // platform level, so the dispatch here decides which one actually posts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            postNotificationAndroidO(notification);
        }
        else{
            postNotificationPreAndroidO(notification);
        }

    }

    void postNotification(Notification notification)
    {
        if((notification == null) || (this.context == null) || (this.notificationStorage == null))
        {
            return;
        }

        Log.d(TAG, String.format("postNotification called for notification ID(%d)",
                    notification.getNotificationID()));

        // The three call-state flags are read before the store on the next line, so they describe
        // the call as it stood before this notification arrived.
        boolean callInProgress = this.notificationStorage.isAnyActiveCall();
        boolean callIgnored = this.notificationStorage.isCallIgnored(notification.getNotificationID());
        boolean callExist = this.notificationStorage.isCallExist(notification.getNotificationID());
        // The notification is stored first, even when one of the checks below then stops it from
        // being shown.
        this.notificationStorage.storeNotification(notification);
        // A cancel or missed-call event is dropped when the user ignored that call or no call with
        // this ID was stored; for example a CALL_CANCEL for ID 42 with no stored call 42 is stored
        // but nothing is posted.
        if(((notification.getEventType() == NotificationEventType.CALL_CANCEL) || (notification.getEventType() == NotificationEventType.MISSED_CALL)) &&
            (callIgnored || !callExist))
        {
            Log.d(TAG, String.format("postNotification ignored %s(%s) because call was ignored or does not exist.",
                                        notification.getEventType().toString(), notification.getEventType().getString()));
            return;
        }
        // A new incoming call is not shown while the storage reports any active call.
        if ((notification.getEventType() == NotificationEventType.INCOMING_CALL) && callInProgress)
        {
            Log.d(TAG, String.format("postNotification ignored %s(%s) because there is an active call.",
                                        notification.getEventType().toString(), notification.getEventType().getString()));
            return;
        }

        if ((notification.getEventType() == NotificationEventType.CALL_CANCEL) ||
            (notification.getEventType() == NotificationEventType.MISSED_CALL))
        {
            // Cancel and missed-call events take their title from storage; the returned object
            // replaces the local reference, so it is the one posted below.
            notification = this.notificationStorage.updateNotificationTitle(notification);
        }
        // An incoming call whose end was already stored is replaced by the stored call-end
        // notification, and that replacement goes on to be posted below.
        if((notification.getEventType() == NotificationEventType.INCOMING_CALL) &&
            this.notificationStorage.isCallEnded(notification.getNotificationID()))
        {
            Log.d(TAG, String.format("postNotification ignored %s(%s) because the call-end notification received before.",
                                        notification.getEventType().toString(), notification.getEventType().getString()));
            notification = this.notificationStorage.getStoredCallEndNotification(notification);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            postNotificationAndroidO(notification);
        }
        else{
            postNotificationPreAndroidO(notification);
        }

    }

    /**
     * Only cancel and missed-call events act here: any shown notification with the same ID is
     * removed and the incoming-call fragment is asked to close; every other event type, or null,
     * does nothing.
     */
    void handleForegroundMissCallEvent (Notification notification){
        if(notification!=null && ((notification.getEventType() == NotificationEventType.CALL_CANCEL) || (notification.getEventType() == NotificationEventType.MISSED_CALL))){
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
            notificationManager.cancel(notification.getNotificationID());
            cancelIncomingCallFragment();
        }
    }

    String getPayloadFrom(Intent intent)
    {
        // Reads the payload that the PendingIntent builders below put under this key; fail-safe
        // intents carry no payload, so getStringExtra yields null for them.
        return intent.getStringExtra(NOTIFICATION_ACTION_PAYLOAD);
    }

    NotificationActionType getActionTypeFrom(Intent intent)
    {
        String actionPayload = getPayloadFrom(intent);
        // Parsing the action type is left to PayloadUtils, so a null payload is passed on as is.
        return PayloadUtils.getActionTypeFrom(actionPayload);
    }

    public Notification getNotificationFromIntent(Intent intent)
    {
        String actionPayload = getPayloadFrom(intent);
        // Rebuilds the Notification from the payload carried by an intent that came back from one
        // of this class's PendingIntents.
        return PayloadUtils.getNotificationFromPayload(this.context, actionPayload);
    }

    boolean updateStoredNotificationFor(Intent intent)
    {
        // Returns false without storage; otherwise the storage decides from the payload whether
        // the stored record changes.
        if(this.notificationStorage == null)
        {
            return false;
        }

        String actionPayload = getPayloadFrom(intent);
        return this.notificationStorage.updateStoredNotification(actionPayload);
    }

    int getNotificationIdFrom(Intent intent)
    {
        String actionPayload = getPayloadFrom(intent);
        // The ID is parsed from the same payload string, so it matches the ID the notification was
        // posted under when the payload was built from that notification.
        return PayloadUtils.getNotificationIdFrom(actionPayload);
    }
    private void clearUINotifications()
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        // cancelAll removes every notification this app has shown, not only the ones posted
        // through this class.
        notificationManager.cancelAll();
    }

    boolean storeLocalStrings(JSONObject stringsAsJSON)
    {
        // This and the next three forwarders return false when there is no storage, so a false
        // result can mean either a missing context or a store that did not succeed.
        if(this.notificationStorage == null)
        {
           return false;
        }

        return this.notificationStorage.storeLocalStrings(stringsAsJSON);
    }

    boolean deleteStoredLocalStrings()
    {
        if(this.notificationStorage == null)
        {
           return false;
        }

        return this.notificationStorage.deleteStoredLocalStrings();
    }

    /**
     * Int values share the NotificationStorageKey type with the localized strings read in
     * getAppSpecificStringFor.
     */
    boolean storeIntValueFor(NotificationStorageKey key, int intValue)
    {
        if(this.notificationStorage == null)
        {
           return false;
        }

        return this.notificationStorage.storeIntValueFor(key, intValue);
    }

    boolean deleteStoredValueFor(NotificationStorageKey key)
    {
        if(this.notificationStorage == null)
        {
           return false;
        }

        return this.notificationStorage.deleteStoredValueFor(key);
    }

    // Private Implementation Methods
    // ------------------------------
    private PendingIntent getFailSafeIntent()
    {
        // The fail-safe intent opens the same handler activity but carries only the
        // NOTIFICATION_UNINTENTIONAL flag and no payload, so the handler can tell it apart from a
        // real action.
        Intent handlerIntent = new Intent(this.context, NotificationActionHandler.class);
        handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handlerIntent.putExtra(NOTIFICATION_UNINTENTIONAL, true);
        // Mixing System.nanoTime into the hashed string gives each call its own request code, so
        // Android does not treat this PendingIntent as equal to an earlier one.
        String uuid = String.format(Locale.US, "%d%s", System.nanoTime(), NOTIFICATION_UNINTENTIONAL);
        int requestCode = UUID.nameUUIDFromBytes(uuid.getBytes()).hashCode();
        // FLAG_UPDATE_CURRENT would only replace extras if a PendingIntent with the same request
        // code and intent already existed.
        return PendingIntent.getActivity(this.context, requestCode, handlerIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getGroupSummaryIntent(String notificationGroupName, int summaryNotificationId,
                                                JSONObject dummyPayload)
    {
        // A real summary action is built only for the two known groups and only when a payload was
        // made; any other group name, or a null payload, gets the fail-safe intent.
        if((dummyPayload != null) && (NOTIFICATION_IM_GROUP.equals(notificationGroupName) ||
                                        NOTIFICATION_CALL_GROUP.equals(notificationGroupName)))
        {
            // The summary payload is tied to summaryNotificationId, so the handler receives the
            // summary's own ID rather than one of its children's.
            String actionPayload = PayloadUtils.generateActionPayloadForGroupNotification(dummyPayload,
                                                                                            summaryNotificationId);
            return getPendingIntentForPayload(actionPayload);
        }

        return getFailSafeIntent();
    }

    private PendingIntent getContentHandlerActivityIntent(NotificationActionType type, Notification notification)
    {
        // Missing type or notification still returns a usable PendingIntent, so the builders never
        // pass null to setContentIntent or addAction.
        if((type == null) || (notification == null))
        {
            //Pending Intent failsafe.
            return getFailSafeIntent();
        }

        PendingIntent result;
        String actionPayload;
        // ACCEPT, IGNORE and TAP share the plain activity intent, only FULL_SCREEN adds
        // application-state extras, and any other action type falls back to the fail-safe intent.
        switch(type)
        {
            case IGNORE:
            case ACCEPT:
            case TAP:
                actionPayload = PayloadUtils.generateActionPayloadForNotification(type, notification);
                result = getPendingIntentForPayload(actionPayload);
                break;
            case FULL_SCREEN:
                actionPayload = PayloadUtils.generateActionPayloadForNotification(type, notification);
                result = getFullScreenPendingIntentForPayload(actionPayload);
                break;
            default : result = getFailSafeIntent();
        }

        return result;
    }

    private PendingIntent getFullScreenPendingIntentForPayload(String actionPayload)
    {
        // A null payload, which PayloadUtils may return, also degrades to the fail-safe intent.
        if(actionPayload == null)
        {
            //Pending Intent failsafe.
            return getFailSafeIntent();
        }
        Intent handlerIntent = new Intent(this.context, NotificationActionHandler.class);
        handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The handler activity reads this payload back through getPayloadFrom and the other intent
        // readers above.
        handlerIntent.putExtra(NOTIFICATION_ACTION_PAYLOAD, actionPayload);

        // The application state is read when the intent is built, not when it fires, so the extras
        // reflect the state at posting time.
        ApplicationState applicationState = FCMPlugin.getApplicationState();

        // DEAD asks the handler to show the incoming-call fragment and BACKGROUND asks it only to
        // turn the screen on; any other state adds neither extra.
        if(applicationState == ApplicationState.DEAD)
        {
            handlerIntent.putExtra(SHOULD_SHOW_FRAGMENT, true);
        }else if(applicationState == ApplicationState.BACKGROUND){
            handlerIntent.putExtra(SHOULD_ONLY_TURN_SCREEN_ON, true);
        }

        // The time and payload are hashed as a name-based UUID, and its hashCode becomes the
        // request code.
        String uuid = String.format(Locale.US, "%d%s", System.nanoTime(), actionPayload);
        int requestCode = UUID.nameUUIDFromBytes(uuid.getBytes()).hashCode();
        // Clearing the sign bit keeps the request code non-negative; for example a hash of -5
        // becomes -5 & 0x7FFFFFFF = 2147483643.
        requestCode = (requestCode & (0x7FFFFFFF));

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a second tap on the same
        // action does not deliver the payload again.
        return PendingIntent.getActivity(this.context, requestCode, handlerIntent,
                                            PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Same construction as the full-screen builder, without the application-state extras.
     */
    private PendingIntent getPendingIntentForPayload(String actionPayload)
    {
        if(actionPayload == null)
        {
            //Pending Intent failsafe.
            return getFailSafeIntent();
        }
        Intent handlerIntent = new Intent(this.context, NotificationActionHandler.class);
        handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handlerIntent.putExtra(NOTIFICATION_ACTION_PAYLOAD, actionPayload);

        String uuid = String.format(Locale.US, "%d%s", System.nanoTime(), actionPayload);
        int requestCode = UUID.nameUUIDFromBytes(uuid.getBytes()).hashCode();
        requestCode = (requestCode & (0x7FFFFFFF));

        return PendingIntent.getActivity(this.context, requestCode, handlerIntent,
                                            PendingIntent.FLAG_ONE_SHOT);
    }


    private void postNotificationPreAndroidO(Notification notification)
    {
        // Returns on Android O and later, where posting needs channels and goes through
        // postNotificationAndroidO.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return;
        }
        if(this.notificationStorage == null)
        {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        // Any earlier notification with this ID is removed before the enabled check, so it is
        // cleared even when notifications are turned off.
        notificationManager.cancel(notification.getNotificationID());
        // When the user has turned off all of the app's notifications, nothing new is built or
        // posted and no wake lock is taken.
        if(!notificationManager.areNotificationsEnabled()){
            Log.w(TAG, "Notifications are disabled !");
            return;
        }
        
        android.app.Notification platformNotification = null;
        PendingIntent activityIntent;
        NotificationEventType eventType = notification.getEventType();
        
        if(eventType == NotificationEventType.INCOMING_CALL)
        {
            // ACCEPT serves as both the tap action and the accept button, and IGNORE as both the
            // ignore button and the delete intent, so swiping the call away counts as ignoring it.
            activityIntent = getContentHandlerActivityIntent(NotificationActionType.ACCEPT, notification);
            PendingIntent ignoreIntent = getContentHandlerActivityIntent(NotificationActionType.IGNORE, notification);
            PendingIntent fullScreenIntent = getContentHandlerActivityIntent(NotificationActionType.FULL_SCREEN, notification);
            // The call alert plays its sound on the ring stream at maximum priority with public
            // lock-screen visibility, and the full-screen intent is flagged as high priority.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory("call")
                    .setSound(getSoundPath(notification.getEventType()), AudioManager.STREAM_RING)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .addAction(0, getAppSpecificStringFor(NotificationStorageKey.INCOMING_CALL_ACCEPT_BUTTON_LOCALIZATION_STORAGE_KEY), activityIntent)
                    .addAction(0, getAppSpecificStringFor(NotificationStorageKey.INCOMING_CALL_IGNORE_BUTTON_LOCALIZATION_STORAGE_KEY), ignoreIntent)
                    .setContentIntent(activityIntent)
                    .setDeleteIntent(ignoreIntent)
                    .setFullScreenIntent(fullScreenIntent, true);
            platformNotification = builder.build();
            // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
            // user opens the notification shade.
            platformNotification.flags |= android.app.Notification.FLAG_INSISTENT;
        }
        else
        {
            // All other events use private lock-screen visibility, high priority and the
            // notification stream, with a single TAP intent as the content action.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setCategory("msg")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(getSoundPath(notification.getEventType()), AudioManager.STREAM_NOTIFICATION);
            activityIntent = getContentHandlerActivityIntent(NotificationActionType.TAP, notification);
            builder.setContentIntent(activityIntent);

            /* Grouping only on Android 7.0 and above. */
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // Cancel and missed-call events join the call group, while both message types and
                // FORCE_LOGOUT join the message group.
                if((eventType == NotificationEventType.MISSED_CALL) || (eventType == NotificationEventType.CALL_CANCEL))
                {
                    builder.setGroup(NOTIFICATION_CALL_GROUP);
                    setGroupSummaryFor(NOTIFICATION_CALL_GROUP);
                }
                if((eventType == NotificationEventType.SPiDR_INSTANT_MESSAGE) ||
                    (eventType == NotificationEventType.CIM_INSTANT_MESSAGE) ||
                    (eventType == NotificationEventType.FORCE_LOGOUT))
                {
                    builder.setGroup(NOTIFICATION_IM_GROUP);
                    setGroupSummaryFor(NOTIFICATION_IM_GROUP);
                }
            }

            platformNotification = builder.build();
        }

        Log.d(TAG, String.format("Notifying user with ID:(%d)", notification.getNotificationID()));
        notificationManager.notify(notification.getNotificationID(), platformNotification);
        // The wake lock is taken after every legacy post, call or not.
        acquireWakeLock();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void generateCallNotificationChannelGroup()
    {
        // Channel groups exist only from Android O, so older systems return here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each group name comes from stored strings, or from NotificationStorageKey defaults when
        // none is stored.
        CharSequence callGroupName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_CALL_CHANNEL_GROUP_NAME_KEY);
        NotificationChannelGroup callGroup = new NotificationChannelGroup(NOTIFICATION_CALL_CHANNEL_GROUP_ID,
                callGroupName);
        notificationManager.createNotificationChannelGroup(callGroup);
        CharSequence ongoingCallGroupName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_NAME_KEY);
        NotificationChannelGroup ongoingCallGroup = new NotificationChannelGroup(NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_ID,
            ongoingCallGroupName);
        notificationManager.createNotificationChannelGroup(ongoingCallGroup);
        CharSequence msgGroupName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_MESSAGE_CHANNEL_GROUP_NAME_KEY);
        NotificationChannelGroup msgGroup = new NotificationChannelGroup(NOTIFICATION_MESSAGE_CHANNEL_GROUP_ID,
            msgGroupName);
        notificationManager.createNotificationChannelGroup(msgGroup);
    }


    @TargetApi(Build.VERSION_CODES.O)
    void generateNotificationChannels(boolean recreate)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        // Groups are created first so that the setGroup IDs given to the channels below refer to
        // groups that already exist.
        generateCallNotificationChannelGroup();

        // These notification-usage attributes are shared by the message, subscription and
        // missed-call channels; only the incoming-call channel uses ringtone usage.
        AudioAttributes otherAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With recreate false each channel is created only when missing; with recreate true
        // createNotificationChannel is called for an existing ID, where the platform updates the
        // name and description but keeps the user's sound and importance settings.
        if(recreate || notificationManager.getNotificationChannel(NOTIFICATION_CALL_CHANNEL_ID) == null){
            // Ringtone usage lets the incoming-call sound follow the ringer volume instead of the
            // notification volume.
            AudioAttributes incomingCallAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            CharSequence channelName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_CALL_CHANNEL_NAME_KEY);
            // IMPORTANCE_HIGH lets the call channel make sound and pop up on screen.
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CALL_CHANNEL_ID,
                    channelName, importance);
            String description = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_CALL_CHANNEL_DESCRIPTION_KEY);
            channel.setDescription(description);
            // The call channel is public on the lock screen, matching the legacy call builder's
            // visibility.
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.setSound(getSoundPath(NotificationEventType.INCOMING_CALL), incomingCallAudioAttributes);
            channel.setShowBadge(false);
            channel.setGroup(NOTIFICATION_CALL_CHANNEL_GROUP_ID);
            notificationManager.createNotificationChannel(channel);
        }

        if(recreate || notificationManager.getNotificationChannel(NOTIFICATION_ONGOING_CALL_CHANNEL_ID) == null){
            CharSequence ongoingCallChannelName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_ONGOING_CALL_CHANNEL_NAME_KEY);
            // IMPORTANCE_LOW makes the ongoing-call channel show without sound, and vibration and
            // lights are turned off as well.
            int ongoingCallChannelImportance = android.app.NotificationManager.IMPORTANCE_LOW;
            NotificationChannel ongoingCallChannel = new NotificationChannel(NOTIFICATION_ONGOING_CALL_CHANNEL_ID,
                    ongoingCallChannelName, ongoingCallChannelImportance);
            String ongoingCallChannelDescription = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_ONGOING_CALL_CHANNEL_DESCRIPTION_KEY);
            ongoingCallChannel.setDescription(ongoingCallChannelDescription);
            ongoingCallChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

            ongoingCallChannel.enableVibration(false);
            ongoingCallChannel.enableLights(false);
            ongoingCallChannel.setShowBadge(false);
            ongoingCallChannel.setGroup(NOTIFICATION_ONGOING_CALL_CHANNEL_GROUP_ID);
            notificationManager.createNotificationChannel(ongoingCallChannel);
        }

        if(recreate || notificationManager.getNotificationChannel(NOTIFICATION_IM_CHANNEL_ID) == null){
            // The message channel uses private lock-screen visibility, so message content is
            // hidden on a secure lock screen.
            CharSequence channelName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_IM_CHANNEL_NAME_KEY);
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_IM_CHANNEL_ID,
                    channelName, importance);
            String description = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_IM_CHANNEL_DESCRIPTION_KEY);
            channel.setDescription(description);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);

            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.setSound(getSoundPath(NotificationEventType.CIM_INSTANT_MESSAGE), otherAudioAttributes);
            channel.setShowBadge(false);
            channel.setGroup(NOTIFICATION_MESSAGE_CHANNEL_GROUP_ID);
            notificationManager.createNotificationChannel(channel);
        }

        // Force-logout notifications use this channel but sit in the message channel group, as set
        // at the end of this block.
        if(recreate || notificationManager.getNotificationChannel(NOTIFICATION_SUBSCRIPTION_CHANNEL_ID) == null){
            CharSequence subscriptionChannelName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_SUBSCRIPTION_CHANNEL_NAME_KEY);
            int subscriptionChannelImportance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel subscriptionExpiredNotificationChannel = new NotificationChannel(NOTIFICATION_SUBSCRIPTION_CHANNEL_ID, subscriptionChannelName, subscriptionChannelImportance);
            String subscriptionChannelDescription = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_SUBSCRIPTION_CHANNEL_DESCRIPTION_KEY);
            subscriptionExpiredNotificationChannel.setDescription(subscriptionChannelDescription);
            subscriptionExpiredNotificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            subscriptionExpiredNotificationChannel.enableVibration(true);
            subscriptionExpiredNotificationChannel.enableLights(true);
            subscriptionExpiredNotificationChannel.setLightColor(Color.WHITE);
            subscriptionExpiredNotificationChannel.setSound(getSoundPath(NotificationEventType.FORCE_LOGOUT), otherAudioAttributes);
            subscriptionExpiredNotificationChannel.setShowBadge(false);
            subscriptionExpiredNotificationChannel.setGroup(NOTIFICATION_MESSAGE_CHANNEL_GROUP_ID);
            notificationManager.createNotificationChannel(subscriptionExpiredNotificationChannel);
        }

        if(recreate || notificationManager.getNotificationChannel(NOTIFICATION_MISSED_CALL_CHANNEL_ID) == null){
            CharSequence channelName = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_MISSED_CALL_CHANNEL_NAME_KEY);
            // Missed calls get IMPORTANCE_DEFAULT, one step below the call and message channels,
            // so they make sound but do not pop up.
            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_MISSED_CALL_CHANNEL_ID,
                    channelName, importance);
            String description = getAppSpecificStringFor(NotificationStorageKey.NOTIFICATION_MISSED_CALL_CHANNEL_DESCRIPTION_KEY);
            channel.setDescription(description);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.setSound(getSoundPath(NotificationEventType.MISSED_CALL), otherAudioAttributes);
            channel.setShowBadge(false);
            channel.setGroup(NOTIFICATION_CALL_CHANNEL_GROUP_ID);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean notificationChannelEnabledForEventType(NotificationEventType eventType)
    {
        // Returning false below Android O makes the O path post nothing, though that path already
        // returns on older systems.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return false;
        }

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel;
        // A missing channel or one the user set to IMPORTANCE_NONE counts as disabled; each event
        // type maps to the same channel its builder uses in postNotificationAndroidO.
        switch (eventType)
        {
            case MISSED_CALL:
            case CALL_CANCEL:
                    channel = notificationManager.getNotificationChannel(NOTIFICATION_MISSED_CALL_CHANNEL_ID);
                    return ((channel != null) && (channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE));
            case INCOMING_CALL:
                    channel = notificationManager.getNotificationChannel(NOTIFICATION_CALL_CHANNEL_ID);
                    return ((channel != null) && (channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE));
            case ONGOING_CALL:
                    channel = notificationManager.getNotificationChannel(NOTIFICATION_ONGOING_CALL_CHANNEL_ID);
                    return ((channel != null) && (channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE));
            case SPiDR_INSTANT_MESSAGE:
            case CIM_INSTANT_MESSAGE:
                    channel = notificationManager.getNotificationChannel(NOTIFICATION_IM_CHANNEL_ID);
                    return ((channel != null) && (channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE));
            case FORCE_LOGOUT:
                    channel = notificationManager.getNotificationChannel(NOTIFICATION_SUBSCRIPTION_CHANNEL_ID);
                    return ((channel != null) && (channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE));
            default:
                // Event types with no channel mapping are reported disabled, so
                // postNotificationAndroidO never posts them.
                return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void postNotificationAndroidO(Notification notification)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }
        // Storage is required here because the channel names and button labels are read from it.
        if(this.notificationStorage == null)
        {
            return;
        }

        // Channels are checked on every post, so a missing channel is created before the enabled
        // check looks it up.
        generateNotificationChannels(false);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cancel runs before the enabled check, so a disabled channel still clears an older
        // notification with the same ID.
        notificationManager.cancel(notification.getNotificationID());

        if(!notificationChannelEnabledForEventType(notification.getEventType()))
        {
            Log.w(TAG, "Notification channel for " + notification.getEventType() + " disabled ! " +
                   "Notifications will not be posted.");
            return;
        }

        android.app.Notification platformNotification = null;
        NotificationEventType eventType = notification.getEventType();
        PendingIntent activityIntent;

        if(eventType == NotificationEventType.INCOMING_CALL)
        {
            activityIntent = getContentHandlerActivityIntent(NotificationActionType.ACCEPT, notification);
            PendingIntent ignoreIntent = getContentHandlerActivityIntent(NotificationActionType.IGNORE, notification);
            PendingIntent fullScreenIntent = getContentHandlerActivityIntent(NotificationActionType.FULL_SCREEN, notification);
            // The system removes the incoming-call notification after 40000 ms, that is 40
            // seconds, if nothing else has cancelled it.
            int androidOTimeOut = 40000;
            // The channel sets the sound and importance on Android O, so this builder sets no
            // sound or priority, unlike the legacy path.
            android.app.Notification.Builder builder = new android.app.Notification.Builder(this.context, NOTIFICATION_CALL_CHANNEL_ID)
                    .setCategory("call")
                    .setTimeoutAfter(androidOTimeOut)
                    .setContentIntent(activityIntent)
                    .addAction(new android.app.Notification.Action.Builder(null, getAppSpecificStringFor(NotificationStorageKey.INCOMING_CALL_ACCEPT_BUTTON_LOCALIZATION_STORAGE_KEY), activityIntent).build())
                    .addAction(new android.app.Notification.Action.Builder(null, getAppSpecificStringFor(NotificationStorageKey.INCOMING_CALL_IGNORE_BUTTON_LOCALIZATION_STORAGE_KEY), ignoreIntent).build())
                    .setDeleteIntent(ignoreIntent)
                    .setFullScreenIntent(fullScreenIntent, true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody());
            platformNotification = builder.build();
            // The insistent flag keeps the call sound repeating, as on the legacy path.
            platformNotification.flags |= android.app.Notification.FLAG_INSISTENT;
        }
        else
        {
            android.app.Notification.Builder builder;
            // Both instant-message types post to the message channel and join the message group.
            if((eventType == NotificationEventType.SPiDR_INSTANT_MESSAGE) ||
                (eventType == NotificationEventType.CIM_INSTANT_MESSAGE))
            {
                activityIntent = getContentHandlerActivityIntent(NotificationActionType.TAP, notification);
                builder = new android.app.Notification.Builder(this.context, NOTIFICATION_IM_CHANNEL_ID)
                        .setCategory("msg")
                        .setGroup(NOTIFICATION_IM_GROUP)
                        .setContentIntent(activityIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher_transparent)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody());
            }
            else if((eventType == NotificationEventType.CALL_CANCEL) ||
                (eventType == NotificationEventType.MISSED_CALL))
            {
                 // Cancel and missed-call events post to the missed-call channel and join the call
                 // group, which setGroupSummaryFor summarizes.
                 activityIntent = getContentHandlerActivityIntent(NotificationActionType.TAP, notification);
                 // Missed call notifications generation.
                 builder = new android.app.Notification.Builder(this.context, NOTIFICATION_MISSED_CALL_CHANNEL_ID)
                     .setCategory("msg")
                     .setGroup(NOTIFICATION_CALL_GROUP)
                     .setContentIntent(activityIntent)
                     .setAutoCancel(true)
                     .setSmallIcon(R.drawable.ic_launcher_transparent)
                     .setContentTitle(notification.getTitle())
                     .setContentText(notification.getBody());
            }
            else
            {
                // Only ONGOING_CALL and FORCE_LOGOUT reach this branch after the channel check:
                // ONGOING_CALL uses the ongoing-call channel and FORCE_LOGOUT the subscription
                // channel, and both join the message group.
                activityIntent = getContentHandlerActivityIntent(NotificationActionType.TAP, notification);
                // Subscription and ongoing call notifications generation.
                builder = new android.app.Notification.Builder(this.context, (eventType == NotificationEventType.ONGOING_CALL) ?
                        NOTIFICATION_ONGOING_CALL_CHANNEL_ID : NOTIFICATION_SUBSCRIPTION_CHANNEL_ID)
                        .setCategory("msg")
                        .setGroup(NOTIFICATION_IM_GROUP)
                        .setContentIntent(activityIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher_transparent)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody());
            }
            platformNotification = builder.build();

        }
        
        // Missed call notifications are posted after a one second delay.
        if ((eventType == NotificationEventType.CALL_CANCEL) ||
            (eventType == NotificationEventType.MISSED_CALL)) {
            // The built notification is copied to a final local so the lambda can capture it; the
            // cancel above has already run, so during the delay no notification with this ID is
            // shown.
            final android.app.Notification finalNotification = platformNotification;
            // The delayed post runs on the main looper 1000 ms later, whichever thread called this
            // method.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                postNotificationOnDevice(notificationManager, notification, finalNotification, eventType);
            }, 1000);
        } else {
            postNotificationOnDevice(notificationManager, notification, platformNotification, eventType);
        }
    }

    /**
     * Posts, wakes the screen and then recounts the group summary, so on Android O the count
     * includes the notification that was just posted.
     */
    private void postNotificationOnDevice(android.app.NotificationManager manager, Notification notification, android.app.Notification platformNotification, NotificationEventType eventType) {
        Log.d(TAG, String.format("Notifying user with ID:(%d)", notification.getNotificationID()));
        manager.notify(notification.getNotificationID(), platformNotification);
        acquireWakeLock();

        // INCOMING_CALL and ONGOING_CALL notifications never trigger a summary update.
        if((eventType == NotificationEventType.CALL_CANCEL) ||
                (eventType == NotificationEventType.MISSED_CALL))
        {
            setGroupSummaryFor(NOTIFICATION_CALL_GROUP);
        }
        if((eventType == NotificationEventType.SPiDR_INSTANT_MESSAGE) ||
                (eventType == NotificationEventType.CIM_INSTANT_MESSAGE) ||
                (eventType == NotificationEventType.FORCE_LOGOUT))
        {
            setGroupSummaryFor(NOTIFICATION_IM_GROUP);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    void setGroupSummaryFor(String groupName)
    {
        // Does nothing below Android N or for any name other than the two known groups, so a
        // summary is never posted for an unknown group.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ||
            (!NOTIFICATION_IM_GROUP.equals(groupName) && !NOTIFICATION_CALL_GROUP.equals(groupName)))
        {
            return;
        }

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        int summaryNotificationId;
        JSONObject dummyNotificationPayload;
        // A fixed event type per group feeds both the summary payload and the summary ID.
        if(NOTIFICATION_IM_GROUP.equals(groupName))
        {
            NotificationEventType eventType = NotificationEventType.SPiDR_INSTANT_MESSAGE;
            dummyNotificationPayload = PayloadUtils.generateDummyPayloadFor(eventType);
            String id = String.format("%s::%s", groupName, eventType.toString());
            // The ID is hashed from the fixed text "group::EVENT", so every call gets the same
            // summary ID for a group; notify then replaces the existing summary and cancel removes
            // it.
            summaryNotificationId = UUID.nameUUIDFromBytes(id.getBytes()).hashCode();
        }
        else
        {
            NotificationEventType eventType = NotificationEventType.MISSED_CALL;
            dummyNotificationPayload = PayloadUtils.generateDummyPayloadFor(eventType);
            String id = String.format("%s::%s", groupName, eventType.toString());
            summaryNotificationId = UUID.nameUUIDFromBytes(id.getBytes()).hashCode();
        }

        if(dummyNotificationPayload == null)
        {
            // With no payload no summary is posted and any existing summary is left as it is.
            return;
        }

        int count = 0;
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications){
            // The summary itself carries the group name, so a summary already shown counts toward
            // the total here.
            if(groupName.equals(notification.getNotification().getGroup()))
            {
                ++count;
            }

            // Counting stops at two, because the summary decision below only needs to know whether
            // there is more than one.
            if(count >= 2)
            {
                break;
            }
        }

        // Two or more grouped notifications keep or refresh the summary; otherwise it is
        // cancelled, so a lone notification is not bundled.
        if(count > 1)
        {
            PendingIntent contentIntent = getGroupSummaryIntent(groupName, summaryNotificationId, dummyNotificationPayload);
            // The summary uses the message channel for both groups, and GROUP_ALERT_CHILDREN keeps
            // the summary silent so only the child notifications alert.
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this.context, NOTIFICATION_IM_CHANNEL_ID)
                                                                .setGroup(groupName)
                                                                .setGroupSummary(true)
                                                                .setSmallIcon(R.drawable.ic_launcher_transparent)
                                                                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                                                                .setContentIntent(contentIntent);
            Log.d(TAG, String.format("Updating group summary for group(%s) with ID:(%d)", groupName, summaryNotificationId));
            notificationManager.notify(summaryNotificationId, summaryBuilder.build());
        }
        else
        {
            notificationManager.cancel(summaryNotificationId);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void acquireWakeLock()
    {
        // Only takes a wake lock when the screen is not interactive; a screen that is already on
        // is left as it is.
        PowerManager powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        if(powerManager != null)
        {
            if(!powerManager.isInteractive())
            {
                // ACQUIRE_CAUSES_WAKEUP asks the system to turn the screen on when the lock is
                // acquired.
                int flags = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                String tag = String.format("%s::%s", this.context.getPackageName(), TAG);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(flags, tag);
                // The lock has a 10 * 1000 = 10000 ms timeout, so it releases itself after ten
                // seconds without an explicit release call.
                wakeLock.acquire(10 * 1000);
            }
        }
    }

    private void cancelIncomingCallFragment()
    {
        // Notifying the fragment to close it
        Intent broadCastReceiverIntent = new Intent(NOTIFICATION_INCOMING_CALL_FRAGMENT_INTENT);
        broadCastReceiverIntent.putExtra(NOTIFICATION_HIDE_INCOMING_CALL_FRAGMENT, true);
        // A local broadcast stays within this app's process, so only receivers registered with
        // LocalBroadcastManager see the hide request.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadCastReceiverIntent);
        Log.e(TAG, "cancelIncomingCallFragment :: Trying to hide fragment");
    }

    private Uri getSoundPath(NotificationEventType type){
        
        // Each type first tries the app's raw sound and falls back to the system default, the
        // ringtone for calls and the notification sound for the rest.
        switch (type){
            case INCOMING_CALL:{
                Uri path = getAppSpecificIncomingCallSoundPath();
                return path == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE):path;
            }
            case MISSED_CALL:
            case CALL_CANCEL:{
                Uri path = getAppSpecificEndCallSoundPath();
                return path == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):path;
            }
            case SPiDR_INSTANT_MESSAGE:
            case CIM_INSTANT_MESSAGE:{
                Uri path = getAppSpecificInstantMessageSoundPath();
                return path == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):path;
            }
            case FORCE_LOGOUT:{
                Uri path = getAppSpecificForceLogoutSoundPath();
                return path == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):path;
            }
            default:{
                // ONGOING_CALL and any other unmapped type get the default notification sound.
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
    }

    private String getAppSpecificStringFor(NotificationStorageKey key)
    {
        // Returns null without storage, so channel and button labels can be null when there is no
        // context.
        if(this.notificationStorage == null)
        {
            return null;
        }

        String result = this.notificationStorage.getStoredStringValueFor(key);
        if(result == null)
        {
            // A missing stored value falls back to the built-in default for that key, so labels
            // still appear before any strings are stored.
            result = NotificationStorageKey.resolveDefaultsFor(key);
        }

        return result;
    }

    private Uri getAppSpecificIncomingCallSoundPath() {

        // Returns an android.resource URI for the raw sound only when getIdentifier reports a
        // match in this package; otherwise null, so getSoundPath uses a system sound.
        String assetName = String.valueOf(R.raw.incomingcall);
        if (this.context != null &&
                this.context.getResources().getIdentifier(assetName, "raw", this.context.getPackageName()) != 0) {
            return Uri.parse("android.resource://"+this.context.getPackageName()+"/"+R.raw.incomingcall);
        }
        return null;
    }

    private Uri getAppSpecificEndCallSoundPath(){

        // Same lookup as the incoming-call helper, for the callend raw resource used by cancel and
        // missed-call sounds.
        String assetName = String.valueOf(R.raw.callend);
        if (this.context != null &&
                this.context.getResources().getIdentifier(assetName, "raw", this.context.getPackageName()) != 0) {
            return Uri.parse("android.resource://"+this.context.getPackageName()+"/"+R.raw.callend);
        }
        return null;
    }

    private Uri getAppSpecificInstantMessageSoundPath(){

        // Same lookup for the instantmessage raw resource used by both instant-message types.
        String assetName = String.valueOf(R.raw.instantmessage);
        if (this.context != null &&
                this.context.getResources().getIdentifier(assetName, "raw", this.context.getPackageName()) != 0) {
            return Uri.parse("android.resource://"+this.context.getPackageName()+"/"+R.raw.instantmessage);
        }
        return null;
    }

    private Uri getAppSpecificForceLogoutSoundPath(){

        // Looks up the same instantmessage raw resource as the message helper, so force-logout
        // plays the message sound.
        String assetName = String.valueOf(R.raw.instantmessage);
        if (this.context != null &&
                this.context.getResources().getIdentifier(assetName, "raw", this.context.getPackageName()) != 0) {
            return Uri.parse("android.resource://"+this.context.getPackageName()+"/"+R.raw.instantmessage);
        }
        return null;
    }
}
