// Stand-in for Baidu location's BDLocation: one fix from android.location (coordinates not converted); see README.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final Location fix;

    BDLocation(Location fix) {
        this.fix = fix;
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    /** The fix's accuracy radius in metres. */
    public float getRadius() {
        return fix.getAccuracy();
    }
}
