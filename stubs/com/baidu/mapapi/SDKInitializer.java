// Stand-in for the Baidu map SDK's SDKInitializer: the key check, which always refuses; see README.
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class SDKInitializer {
    /** Sent, as Baidu's key server would answer, once the key check is over. */
    private static final String ACTION_KEY_ERROR = "permission check error";
    /** The key server is not here: every key is refused with this code. */
    private static final int KEY_REFUSED = -1;

    /** The check answers later, like the key server: after the caller has registered its receiver. */
    public static void initialize(Context context) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent answer = new Intent(ACTION_KEY_ERROR);
            answer.putExtra("error_code", KEY_REFUSED);
            app.sendBroadcast(answer);
        });
    }
}
