// Stand-in for Baidu location's LocationClient: hands on to android.location.LocationManager; see README.
package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener platformListener = fix -> deliver(new BDLocation(fix));

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Asks the platform for a fix every scan span, from GPS when the option asks for it; when it refuses, the listeners get null. */
    public void start() {
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            manager.removeUpdates(platformListener);
            manager.requestLocationUpdates(provider, option.scanSpan, 0, platformListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            deliver(null);
        }
    }

    /** Ends the platform's updates until the next start. */
    public void stop() {
        manager.removeUpdates(platformListener);
    }

    private void deliver(BDLocation location) {
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
