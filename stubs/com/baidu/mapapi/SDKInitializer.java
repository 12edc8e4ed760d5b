// Stand-in for the Baidu map SDK's SDKInitializer: the key check, which always refuses; see README.
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

public class SDKInitializer {
    /** The key server is not here: every key is refused with this code. */
    private static final int KEY_REFUSED = -1;

    private static Geocoder geocoder;

    /**
     * Readies search on the platform geocoder; the key check answers later, like the key server,
     * after the caller has registered its receiver.
     */
    public static void initialize(Context context) {
        final Context app = context.getApplicationContext();
        geocoder = new Geocoder(app);
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent answer = new Intent("permission check error");
            answer.putExtra("error_code", KEY_REFUSED);
            app.sendBroadcast(answer);
        });
    }

    /** The platform geocoder that POI search and geocoding hand on to. */
    public static Geocoder getGeocoder() {
        return geocoder;
    }
}
