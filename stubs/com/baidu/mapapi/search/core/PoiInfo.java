// Stand-in for the Baidu search SDK's PoiInfo: one place, from an android.location.Address; see README.
package com.baidu.mapapi.search.core;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public enum POITYPE {
        POINT;

        public int getInt() {
            return ordinal();
        }
    }

    /** The platform gives places no id. */
    public String uid;
    public String name;
    public String address;
    public String city;
    public String phoneNum;
    public String postCode;
    public POITYPE type = POITYPE.POINT;
    public LatLng location;

    PoiInfo(Address a) {
        name = a.getFeatureName();
        address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
        city = a.getLocality();
        phoneNum = a.getPhone();
        postCode = a.getPostalCode();
        location = a.hasLatitude() && a.hasLongitude() ? new LatLng(a.getLatitude(), a.getLongitude()) : null;
    }
}
