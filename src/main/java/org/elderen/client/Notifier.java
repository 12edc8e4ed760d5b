/*
 * Posts a system notification for one pushed message; tapping it opens PushActivity with the
 * message fields as extras. The app id comes from a shared map that PushService fills by
 * notification id before broadcasting. It is removed here on use, so each entry serves a single
 * notification.
 */
package org.elderen.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calritro.push.PushActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the notification of a pushed message; tapping it opens PushActivity with the message.
 */
public class Notifier {

    /**
     * The app id of each pushed message by its notification id, kept by PushService, since
     * OwnReceiver hands notify no app id.
     */
    static final Map<String, String> appIds = Collections.synchronizedMap(new HashMap<String, String>());

    private final Context context;

    public Notifier(Context context) {
        this.context = context;
    }

    public void notify(String notificationId, String apiKey, String title, String message, String uri, String app) {
        Intent intent = new Intent(context, PushActivity.class)
                .putExtra("NOTIFICATION_ID", notificationId)
                .putExtra("NOTIFICATION_API_KEY", apiKey)
                .putExtra("NOTIFICATION_TITLE", title)
                .putExtra("NOTIFICATION_MESSAGE", message)
                .putExtra("NOTIFICATION_URI", uri)
                .putExtra("NOTIFICATION_APP", app)
                .putExtra("NOTIFICATION_APP_ID", appIds.remove(notificationId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The hash of the id serves as both the notification id and the PendingIntent request
        // code, and String.valueOf lets a null id hash too. Repeating an id replaces the earlier
        // notification, and FLAG_UPDATE_CURRENT gives its tap the new extras.
        int id = String.valueOf(notificationId).hashCode();
        // Falls back to the app's own icon until ServiceManager.setNotificationIcon has stored
        // one.
        int icon = ServiceManager.prefs(context).getInt(ServiceManager.KEY_ICON, context.getApplicationInfo().icon);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
