// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address at a point and the places near it; see README.
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    private final LatLng location;
    private AddressComponent detail;
    private List<PoiInfo> pois;

    /**
     * Only the first platform Address fills the address detail, and every Address found becomes
     * the POI list; with none, both stay null.
     */
    ReverseGeoCodeResult(LatLng location, List<Address> found) {
        this.location = location;
        if (!found.isEmpty()) {
            error = ERRORNO.NO_ERROR;
            Address a = found.get(0);
            detail = new AddressComponent();
            detail.province = a.getAdminArea();
            detail.city = a.getLocality();
            detail.district = a.getSubLocality();
            detail.street = a.getThoroughfare();
            detail.streetNumber = a.getSubThoroughfare();
            pois = pois(found);
        }
    }

    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return detail;
    }

    public List<PoiInfo> getPoiList() {
        return pois;
    }
}
