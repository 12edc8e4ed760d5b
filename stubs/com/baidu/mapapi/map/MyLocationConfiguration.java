// Stand-in for the Baidu map SDK's MyLocationConfiguration: the my-location layer's style; see README.
package com.baidu.mapapi.map;

/**
 * Keeps the constructor's five values unchanged in final fields.
 */
public class MyLocationConfiguration {
    public enum LocationMode {
        NORMAL, FOLLOWING, COMPASS
    }

    final LocationMode mode;
    final boolean enableDirection;
    final BitmapDescriptor icon;
    final int fillColor;
    final int strokeColor;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor icon,
                                   int fillColor, int strokeColor) {
        this.mode = mode;
        this.enableDirection = enableDirection;
        this.icon = icon;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }
}
