// Stand-in for the Baidu search SDK's GeoCodeResult: where an address is; see README.
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCodeResult extends SearchResult {
    private LatLng location;
    private String address;

    /**
     * The first Address having both coordinates wins; with none, RESULT_NOT_FOUND stays and both
     * fields stay null.
     */
    GeoCodeResult(List<Address> found) {
        for (Address a : found) {
            if (a.hasLatitude() && a.hasLongitude()) {
                error = ERRORNO.NO_ERROR;
                location = new LatLng(a.getLatitude(), a.getLongitude());
                address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                return;
            }
        }
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }
}
