// Stand-in for Baidu location's LocationClientOption: GPS or not, and the interval; see README.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    int scanSpan;
    /** Kept only: the fixes keep the platform's coordinates. */
    String coorType;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
