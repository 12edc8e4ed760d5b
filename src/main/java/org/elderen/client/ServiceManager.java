package org.elderen.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts the push client (PushService) and hands it the app info to send to the push server.
 */
public class ServiceManager {

    static final String KEY_ICON = "notificationIcon";

    private final Context context;

    public ServiceManager(Context context) {
        this.context = context;
    }

    /** The icon of the push notifications; Notifier reads it. */
    public void setNotificationIcon(int iconId) {
        prefs(context).edit().putInt(KEY_ICON, iconId).apply();
    }

    public void startService() {
        context.startService(new Intent(context, PushService.class));
    }

    /** Sends info (a JSON object, e.g. the tag or the user to register) to the push server. */
    public static void updateAppInfo(Context context, String info) {
        context.startService(new Intent(context, PushService.class).putExtra(PushService.EXTRA_APP_INFO, info));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("org.elderen.client", Context.MODE_PRIVATE);
    }
}
