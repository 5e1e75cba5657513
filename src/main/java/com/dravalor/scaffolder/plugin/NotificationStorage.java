/*
 * Keeps push notification payloads and localized strings in one private SharedPreferences file.
 * Notifications are JSON strings in a single string set, while each localized string and the call
 * timeout sit under their own key. Every access goes through one static read-write lock. Writers
 * such as storeNotification re-read the set while holding the write lock, which works because the
 * lock lets the write holder also take the read lock. Lookups parse each stored string, rebuild a
 * Notification through NotificationBuilder, and match on notification ID and event type; entries
 * that fail to parse are logged and skipped. storeNotification uses what is already stored to
 * decide whether a new payload is marked as ignored, given a prior action, or given defaults.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class NotificationStorage implements PluginConstants
{
    private static final String TAG = "NotificationStorage";
    /**
     * Static, so one lock guards the preference file for every instance in the process. It does
     * not coordinate separate processes.
     */
    private static ReentrantReadWriteLock pushStorageLock = new ReentrantReadWriteLock();
    private Context context = null;

    NotificationStorage(Context context)
    {
        // Only the application context is kept, so this object does not hold on to an activity.
        // With a null context the guarded methods return empty, false, null or 0 without touching
        // storage.
        this.context = (null != context) ? context.getApplicationContext() : null;
    }

    private HashSet<String> getStoredNotifications()
    {
        if (null == context)
        {
            // A mutable empty set, so callers can add to it just as they would to a stored one.
            return new HashSet<>(Collections.emptySet());
        }

        // Readers can run together but are excluded while a writer holds the write lock.
        pushStorageLock.readLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                                                                         Context.MODE_PRIVATE);
            // Copies the result because the set from getStringSet must not be modified, and
            // callers here add and remove entries before writing the set back.
            return  new  HashSet<>(preferences.getStringSet(NotificationStorageKey.NOTIFICATION_PAYLOAD_STORAGE_KEY.getString(),
                                                            Collections.emptySet()));
        }
        finally
        {
            pushStorageLock.readLock().unlock();
        }
    }

    /**
     * Returns every stored payload, each passed through the builder's timeout conversion, sorted
     * newest event first. Entries that fail to parse are logged and left out.
     */
    ArrayList<JSONObject> getNotifications()
    {
        Set<String> notificationJsonSet = getStoredNotifications();
        HashSet<JSONObject> jsonObjectSet = new HashSet<>();
        Iterator<String> notificationItr = notificationJsonSet.iterator();
        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                // A JSONException or NullPointerException is caught per entry, so one bad string
                // does not end the loop.
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(context, pushPayloadJson);
                // getTimeout() reads preferences again for each entry.
                JSONObject notificationJson = builder.convertJSONIfInvalidated(getTimeout());
                jsonObjectSet.add(notificationJson);
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }

        ArrayList<JSONObject> jsonObjects = new ArrayList<>(jsonObjectSet);

        //Sort notification by time.
        Collections.sort(jsonObjects, Collections.reverseOrder(
            (JSONObject notification1, JSONObject notification2) ->
            {
                // Both times start at Long.MAX_VALUE. reverseOrder puts larger event times first,
                // e.g. event times 200, 500 and 100 come out as 500, 200, 100.
                long time1 = Long.MAX_VALUE;
                long time2 = Long.MAX_VALUE;

                try
                {
                    time1 = notification1.getJSONObject(NOTIFICATION_MESSAGE).getLong(NOTIFICATION_MESSAGE_EVENT_TIME);
                    time2 = notification2.getJSONObject(NOTIFICATION_MESSAGE).getLong(NOTIFICATION_MESSAGE_EVENT_TIME);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return Long.compare(time1, time2);
            }));

        return jsonObjects;
    }

    /**
     * Removes only the notification set key; localized strings and the timeout stay.
     */
    void clearStoredNotifications()
    {
        if (null == context)
        {
            return;
        }

        pushStorageLock.writeLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                                                                         Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            // commit() writes synchronously, so the removal reaches disk before the write lock is
            // released.
            preferenceEditor.remove(NotificationStorageKey.NOTIFICATION_PAYLOAD_STORAGE_KEY.getString()).commit();
        }
        finally
        {
            pushStorageLock.writeLock().unlock();
        }
    }

    /**
     * Adds the notification's payload to the stored set, marked from stored state. It is marked
     * ignored if its call was ignored or another incoming call is active. It keeps a prior
     * FULL_SCREEN or ACCEPT action for its ID. Otherwise it gets defaults. Call-cancel and
     * missed-call events first replace the older entry with the same ID.
     */
    void storeNotification(Notification notification)
    {
        if (null == notification)
        {
            return;
        }

        pushStorageLock.writeLock().lock();
        try
        {
            // Read under the write lock, so no other writer can change the set between this read
            // and the commit below.
            HashSet<String> existingNotifications = getStoredNotifications();
            // True when an entry with the same ID already carries the IGNORE action.
            boolean isCallIgnored = isCallIgnored(notification.getNotificationID(), existingNotifications);
            // True when any stored entry is still an incoming call after timeout conversion; an
            // entry with this same ID counts too.
            boolean isThereExistingActiveCall = isAnyActiveCall(existingNotifications);
            // Reads storage again on its own. Returns null when no entry has this ID.
            NotificationActionType action = getAction(notification.getNotificationID());

            boolean isIgnored = false;
            if (notification.getEventType() == NotificationEventType.CALL_CANCEL ||
                notification.getEventType() == NotificationEventType.MISSED_CALL)
            {
                // For call-end events, the new payload's own action field is checked for IGNORE.
                isIgnored = isCallIgnored(notification.getPayload());
                // Drop the stored entry for this notification before storing the new payload.
                existingNotifications = removeNotification(existingNotifications, notification.getNotificationID());
            }

            String payloadToStore = null;
            // Branch order matters: ignoring wins over a stored action. Example: a new
            // INCOMING_CALL that arrives while another incoming call is stored is marked ignored,
            // even if its own ID's entry had ACCEPT.
            if (isIgnored || isCallIgnored || (isThereExistingActiveCall &&
                                               notification.getEventType() == NotificationEventType.INCOMING_CALL))
            {
                payloadToStore = PayloadUtils.addClientWorkFlowIgnored(notification);
            }
            else if (action == NotificationActionType.FULL_SCREEN || action == NotificationActionType.ACCEPT)
            {
                // Carries the FULL_SCREEN or ACCEPT action recorded earlier for this ID into the
                // new payload.
                payloadToStore = PayloadUtils.generateStringActionPayload(action, notification.getNotificationID(),
                                                                          notification.getPayload());
            }
            else
            {
                // Also reached when getAction returned null, that is, when the ID was not stored
                // yet.
                payloadToStore = PayloadUtils.addClientWorkFlowDefaults(notification);
            }

            // A null payload from the helpers leaves storage unchanged.
            if (null != payloadToStore)
            {
                // For event types other than call cancel and missed call, the earlier entry for
                // this ID is not removed. The set can then hold several payloads with one ID
                // unless the strings are identical.
                existingNotifications.add(payloadToStore);
                SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                                                                             Context.MODE_PRIVATE);
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putStringSet(NotificationStorageKey.NOTIFICATION_PAYLOAD_STORAGE_KEY.getString(),
                        existingNotifications);
                preferenceEditor.commit();
            }
        }
        finally
        {
            pushStorageLock.writeLock().unlock();
        }
    }

    /**
     * Removes entries whose notification ID matches and returns the same set instance it was
     * given.
     */
    private HashSet<String> removeNotification(HashSet<String> existingNotifications, int notificationId)
    {
        // Collection.removeIf is only used from API 24 (N), so older versions walk the set by
        // hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            Iterator<String> existingNotificationsItr = existingNotifications.iterator();
            String existingNotification;
            int requestedNotificationId;
            while (existingNotificationsItr.hasNext())
            {
                try
                {
                    existingNotification = existingNotificationsItr.next();
                    JSONObject requestedNotificationJson = new JSONObject(new JSONTokener(existingNotification));
                    requestedNotificationId = requestedNotificationJson.getInt(NOTIFICATION_MESSAGE_ID);
                    if (notificationId == requestedNotificationId)
                    {
                        existingNotifications.remove(existingNotification);
                        // Stops at the first match. Removing through the set while its iterator is
                        // live would make the next next() call throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
                catch (JSONException | NullPointerException e)
                {
                    Log.e(TAG, "Could not read from notification list.");
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // removeIf removes every matching entry, not just the first. An entry that fails to
            // parse also returns true and is removed.
            existingNotifications.removeIf(existingNotification ->
                {
                    try
                    {
                        JSONObject requestedNotificationJson = new JSONObject(new JSONTokener(existingNotification));
                        int requestedNotificationId = requestedNotificationJson.getInt(NOTIFICATION_MESSAGE_ID);
                        return (notificationId == requestedNotificationId);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Could not read from notification list.");
                        e.printStackTrace();
                    }
                    return true;
                });
        }

        return existingNotifications;
    }

    /**
     * Replaces the stored payload for the ID found in the given JSON string and returns true.
     * Returns false if the string is null or unparsable, or if the first stored entry with that ID
     * already has an action other than NO_ACTION.
     */
    boolean updateStoredNotification(String notification)
    {
        if (null == notification)
        {
            return false;
        }

        try
        {
            JSONObject notificationJSON = new JSONObject(new JSONTokener(notification));
            // Parsed before the lock is taken, so bad input returns false without locking.
            int notificationID = notificationJSON.getInt(NOTIFICATION_MESSAGE_ID);
            pushStorageLock.writeLock().lock();
            try
            {
                HashSet<String> existingNotifications = getStoredNotifications();
                if (isHandledBefore(notification, existingNotifications))
                {
                    // The finally block still releases the write lock on this early return.
                    return false;
                }

                // From API 24 every entry with this ID is replaced; before that, only the first
                // match found is removed.
                existingNotifications = removeNotification(existingNotifications, notificationID);
                existingNotifications.add(notification);
                SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                                                                             Context.MODE_PRIVATE);
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putStringSet(NotificationStorageKey.NOTIFICATION_PAYLOAD_STORAGE_KEY.getString(),
                                              existingNotifications);
                preferenceEditor.commit();
                // Returns true whatever commit() reported.
                return true;
            }
            finally
            {
                pushStorageLock.writeLock().unlock();
            }
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Unknown payload data!");
        }
        return false;
    }

    /**
     * Decides from the first stored entry with the same ID, in HashSet iteration order, which is
     * unspecified. IDs are read from the strings by PayloadUtils instead of by building a
     * Notification.
     */
    private boolean isHandledBefore(String notification, HashSet<String> existingNotifications)
    {
        if (null == notification || null == existingNotifications)
        {
            return false;
        }
        Iterator<String> itr = existingNotifications.iterator();
        String alreadyStoredNotification;
        while (itr.hasNext())
        {
            alreadyStoredNotification = itr.next();
            if (PayloadUtils.getNotificationIdFrom(alreadyStoredNotification) == PayloadUtils.getNotificationIdFrom(notification))
            {
                return !(NotificationActionType.NO_ACTION.equals(PayloadUtils.getActionTypeFrom(alreadyStoredNotification)));
            }
        }
        return false;
    }

    /**
     * A payload counts as ignored when its action field equals the IGNORE string. A missing field
     * is logged and treated as not ignored.
     */
    private boolean isCallIgnored(JSONObject payloadJSONObject)
    {
        if (null == payloadJSONObject)
        {
            return false;
        }

        try
        {
            if (NotificationActionType.IGNORE.getString().equals(payloadJSONObject.getString(NOTIFICATION_MESSAGE_ACTION)))
            {
                return true;
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Unexpected JSON format");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads a fresh copy of the stored set before checking it.
     */
    boolean isCallIgnored(int notificationId)
    {
        HashSet<String> existingNotifications = getStoredNotifications();
        return isCallIgnored(notificationId, existingNotifications);
    }

    private boolean isCallIgnored(int notificationId, HashSet<String> existingNotifications)
    {
        if (null == existingNotifications)
        {
            return false;
        }

        Iterator<String> itr = existingNotifications.iterator();
        String alreadyStoredNotification;
        JSONObject storedPayload;
        while (itr.hasNext())
        {
            try
            {
                alreadyStoredNotification = itr.next();
                storedPayload = new JSONObject(new JSONTokener(alreadyStoredNotification));
                // Built with a null context. Entries for which buildNotification(false) yields
                // null are skipped.
                NotificationBuilder notificationBuilder = new NotificationBuilder(null, storedPayload);
                Notification storedNotification =  notificationBuilder.buildNotification(false);
                if (null != storedNotification)
                {
                    // The ignore check runs on the stored JSON, not on the built notification.
                    if (storedNotification.getNotificationID() == notificationId && isCallIgnored(storedPayload))
                    {
                        return true;
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only if a stored entry with this ID is an INCOMING_CALL. No timeout conversion is
     * applied here, unlike in isAnyActiveCall.
     */
    boolean isCallExist(int notificationId)
    {
        Set<String> notificationJsonSet = getStoredNotifications();
        Iterator<String> notificationItr = notificationJsonSet.iterator();

        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(null, pushPayloadJson);
                Notification notification = builder.buildNotification(false);
                if (null != notification)
                {
                    if (notification.getNotificationID() == notificationId &&
                        notification.getEventType() == NotificationEventType.INCOMING_CALL)
                    {
                        return true;
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return false;
    }

    boolean isAnyActiveCall()
    {
        HashSet<String> existingNotifications = getStoredNotifications();
        return isAnyActiveCall(existingNotifications);
    }

    private boolean isAnyActiveCall(HashSet<String> existingNotifications)
    {
        // The set must be non-null; getStoredNotifications always returns a new set, even when
        // empty.
        Iterator<String> notificationItr = existingNotifications.iterator();

        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(null, pushPayloadJson);
                // Each entry goes through the timeout conversion first, so the event type checked
                // is the converted one.
                Notification notification = builder.convertNotificationIfInvalidated(getTimeout());
                if (null != notification)
                {
                    if (notification.getEventType() == NotificationEventType.INCOMING_CALL)
                    {
                        return true;
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True when a stored entry with this ID is a MISSED_CALL or a CALL_CANCEL.
     */
    public boolean isCallEnded(int notificationId)
    {
        Set<String> notificationJsonSet = getStoredNotifications();
        Iterator<String> notificationItr = notificationJsonSet.iterator();

        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(null, pushPayloadJson);
                Notification notification = builder.buildNotification(false);
                if (null != notification)
                {
                    if (notification.getNotificationID() == notificationId &&
                        (notification.getEventType() == NotificationEventType.MISSED_CALL ||
                         notification.getEventType() == NotificationEventType.CALL_CANCEL))
                    {
                        return true;
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the action type of the first stored entry with this ID. Returns null when nothing
     * matches or every match fails to parse.
     */
    NotificationActionType getAction(int notificationId)
    {
        Set<String> notificationJsonSet = getStoredNotifications();
        Iterator<String> notificationItr = notificationJsonSet.iterator();

        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(null, pushPayloadJson);
                Notification notification = builder.buildNotification(false);
                if (null != notification)
                {
                    if (notification.getNotificationID() == notificationId)
                    {
                        return PayloadUtils.getActionTypeFrom(pushPayload);
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies the title of the first stored entry with the same ID onto the given object and
     * returns that same object. Without a match, the object comes back unchanged.
     */
    Notification updateNotificationTitle(Notification notification)
    {
        if (null == notification)
        {
            return null;
        }

        Set<String> notificationJsonSet = getStoredNotifications();
        Iterator<String> notificationItr = notificationJsonSet.iterator();

        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(null, pushPayloadJson);
                Notification storedNotification = builder.buildNotification(false);
                if (null != storedNotification)
                {
                    if (storedNotification.getNotificationID() == notification.getNotificationID())
                    {
                        notification.setTitle(storedNotification.getTitle());
                        return notification;
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return notification;
    }

    /**
     * Prefers the stored call-end version of the same call. Falls back to the argument itself when
     * none is stored.
     */
    Notification getStoredCallEndNotification(Notification callSystemNotification)
    {
        if (null == callSystemNotification)
        {
            return null;
        }

        Set<String> notificationJsonSet = getStoredNotifications();
        Iterator<String> notificationItr = notificationJsonSet.iterator();

        String pushPayload;
        JSONObject pushPayloadJson;
        while (notificationItr.hasNext())
        {
            pushPayload = notificationItr.next();
            try
            {
                pushPayloadJson = new JSONObject(new JSONTokener(pushPayload));
                NotificationBuilder builder = new NotificationBuilder(null, pushPayloadJson);
                Notification storedNotification = builder.buildNotification(false);
                if (null != storedNotification)
                {
                    if (storedNotification.getNotificationID() == callSystemNotification.getNotificationID() &&
                        (storedNotification.getEventType() == NotificationEventType.CALL_CANCEL ||
                         storedNotification.getEventType() == NotificationEventType.MISSED_CALL))
                    {
                        return storedNotification;
                    }
                }
            }
            catch (JSONException | NullPointerException e)
            {
                Log.e(TAG, "Corrupted value in pushStorage!");
                e.printStackTrace();
            }
        }
        return callSystemNotification;
    }

    /**
     * Stores each localized string found in the JSON under its key, skipping the payload and
     * timeout keys. Returns true only if the number stored equals the number of keys in the input.
     * Example: an input with 3 known keys, all committed, gives 3 == 3 and returns true. One extra
     * unrecognized key makes it 3 against 4 and returns false. Each value is committed on its own,
     * so a later failure leaves earlier values written.
     */
    boolean storeLocalStrings(JSONObject inputLocalizedStringJson)
    {
        if (null == inputLocalizedStringJson)
        {
            return false;
        }
        int localizedStringCount = inputLocalizedStringJson.length();
        int storedLocalizedString = 0;
        for (NotificationStorageKey key : NotificationStorageKey.values())
        {
            try
            {
                if (key == NotificationStorageKey.CALL_TIMEOUT_STORAGE_KEY ||
                    key == NotificationStorageKey.NOTIFICATION_PAYLOAD_STORAGE_KEY)
                {
                    continue;
                }

                String value = inputLocalizedStringJson.getString(key.getString());
                if (storeStringValueFor(key, value))
                {
                    storedLocalizedString++;
                }
            }
            catch (JSONException e)
            {
                // An absent key is only skipped. The result compares against the input's own key
                // count, not against the number of constants in the enum.
                Log.v(TAG, String.format("Did not get value for %s", key.toString()));
            }
        }

        return storedLocalizedString == localizedStringCount;
    }

    /**
     * Removes every localization key through one editor and one commit, keeping the payload set
     * and the timeout.
     */
    boolean deleteStoredLocalStrings()
    {
        if (null == context)
        {
            return false;
        }

        pushStorageLock.writeLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                                                                         Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            for (NotificationStorageKey key : NotificationStorageKey.values())
            {
                if (key == NotificationStorageKey.CALL_TIMEOUT_STORAGE_KEY ||
                    key == NotificationStorageKey.NOTIFICATION_PAYLOAD_STORAGE_KEY)
                {
                    continue;
                }

                preferenceEditor.remove(key.getString());
            }

            return preferenceEditor.commit();
        }
        finally
        {
            pushStorageLock.writeLock().unlock();
        }
    }

    /**
     * Takes the write lock on each call, so storeLocalStrings locks once per key rather than once
     * overall.
     */
    private boolean storeStringValueFor(NotificationStorageKey key, String value)
    {
        if (null == key || null == value || null == context)
        {
            return false;
        }

        pushStorageLock.writeLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putString(key.getString(), value);
            return preferenceEditor.commit();
        }
        finally
        {
            pushStorageLock.writeLock().unlock();
        }
    }

    String getStoredStringValueFor(NotificationStorageKey key)
    {
        if (null == key || null == context)
        {
            return null;
        }

        pushStorageLock.readLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                                                                         Context.MODE_PRIVATE);
            // Returns null when nothing is stored under the key.
            return preferences.getString(key.getString(), null);
        }
        finally
        {
            pushStorageLock.readLock().unlock();
        }
    }

    boolean storeIntValueFor(NotificationStorageKey key, int value)
    {
        if (null == key || null == context)
        {
            return false;
        }

        pushStorageLock.writeLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putInt(key.getString(), value);
            // commit() returns whether the write reached disk, and that result is passed straight
            // to the caller.
            return preferenceEditor.commit();
        }
        finally
        {
            pushStorageLock.writeLock().unlock();
        }
    }

    /**
     * Returns 0 both when context is null and when the key is absent, so a stored 0 cannot be told
     * apart from a missing value.
     */
    private int getStoredIntValueFor(NotificationStorageKey key)
    {
        if (null == context)
        {
            return 0;
        }
        pushStorageLock.readLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID,
                    Context.MODE_PRIVATE);
            return preferences.getInt(key.getString(), 0);
        }
        finally
        {
            pushStorageLock.readLock().unlock();
        }
    }

    boolean deleteStoredValueFor(NotificationStorageKey key)
    {
        if (null == key || null == context)
        {
            return false;
        }

        pushStorageLock.writeLock().lock();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_STORAGE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.remove(key.getString());
            return preferenceEditor.commit();
        }
        finally
        {
            pushStorageLock.writeLock().unlock();
        }
    }

    /**
     * Returns the stored timeout, or NOTIFICATION_INCOMING_CALL_TIMEOUT_MS when the value is
     * missing, zero or negative. Example: a stored 30000 returns 30000, while a stored -5 or no
     * value returns the default. The int is widened to long.
     */
    long getTimeout()
    {
        int storedValue = getStoredIntValueFor(NotificationStorageKey.CALL_TIMEOUT_STORAGE_KEY);
        if (0 >= storedValue)
        {
            return NOTIFICATION_INCOMING_CALL_TIMEOUT_MS;
        }
        return storedValue;
    }
}
