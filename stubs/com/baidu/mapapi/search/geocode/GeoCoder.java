// Stand-in for the Baidu search SDK's GeoCoder: hands on to android.location.Geocoder; see README.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    /** Places near a point that a reverse lookup lists. */
    private static final int NEARBY = 10;

    /** The listener when the answer comes: each set replaces it. */
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        String name = option.city == null ? option.address : option.city + " " + option.address;
        SearchResult.byName(name, 1, found -> listener.onGetGeoCodeResult(new GeoCodeResult(found)));
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        SearchResult.near(option.location, NEARBY,
                found -> listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(option.location, found)));
        return true;
    }
}
