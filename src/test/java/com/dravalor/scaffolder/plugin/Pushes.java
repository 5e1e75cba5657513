package com.dravalor.scaffolder.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

/** Pushes as the Omni servers send them through FCM, and the notification bar that they end in. */
final class Pushes {

  /**
   * The call payload shape the tests rely on. Its session string is also the key for posted.
   */
  static JSONObject call(String eventType, String session, String callerName, long time) throws JSONException {
    return new JSONObject().put("notificationMessage", new JSONObject()
        .put("eventType", eventType)
        .put("time", time)
        .put("sessionParams", new JSONObject().put("sessionData", session))
        .put("callNotificationParams", new JSONObject()
            .put("callerName", callerName)
            .put("callerDisplayNumber", "5551234@omni.example")));
  }

  static JSONObject call(String eventType, String session) throws JSONException {
    // The current time keeps the call inside any call timeout.
    return call(eventType, session, "Jane Doe", System.currentTimeMillis());
  }

  /** Hands the payload to MessagingService as FCM does: a RemoteMessage whose data holds notificationMessage. */
  static void receive(JSONObject payload) throws JSONException {
    String message = payload.getJSONObject("notificationMessage").toString();
    // FCM data values are strings, so the inner object travels serialized under
    // "notificationMessage".
    RemoteMessage remoteMessage = new RemoteMessage(Collections.singletonMap("notificationMessage", message));
    // setupService creates the service, and the message is handed to it directly.
    Robolectric.setupService(MessagingService.class).onMessageReceived(remoteMessage);
  }

  static NotificationManager notificationManager() {
    return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The notification posted under the id that the app derives from a key (call session, message id), null when none shows. */
  static Notification posted(String key) {
    // The id is the hashCode of a name-based UUID built from the key's bytes in the default
    // charset. The same key always gives the same id.
    return shadowOf(notificationManager()).getNotification(UUID.nameUUIDFromBytes(key.getBytes()).hashCode());
  }

  static String text(Notification notification, String extra) {
    // getCharSequence works whether the extra is a String or another CharSequence. It throws if
    // the extra is absent.
    return notification.extras.getCharSequence(extra).toString();
  }
}
