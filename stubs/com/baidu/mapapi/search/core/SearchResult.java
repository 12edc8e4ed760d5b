// Stand-in for the Baidu search SDK's SearchResult: a result's error, and the asking of android.location.Geocoder (API 33 calls); see README.
package com.baidu.mapapi.search.core;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;

    /** Asks the platform geocoder for the addresses of a name; none when it has none or fails. */
    public static void byName(String name, int max, Consumer<List<Address>> answer) {
        try {
            SDKInitializer.getGeocoder().getFromLocationName(name, max, listener(answer));
        } catch (IllegalArgumentException e) {
            answer.accept(Collections.<Address>emptyList());
        }
    }

    /** Asks the platform geocoder for the addresses at a point; none when it has none or fails. */
    public static void near(LatLng point, int max, Consumer<List<Address>> answer) {
        try {
            SDKInitializer.getGeocoder().getFromLocation(point.latitude, point.longitude, max, listener(answer));
        } catch (IllegalArgumentException e) {
            answer.accept(Collections.<Address>emptyList());
        }
    }

    private static Geocoder.GeocodeListener listener(final Consumer<List<Address>> answer) {
        return new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) {
                answer.accept(found);
            }

            @Override
            public void onError(String message) {
                answer.accept(Collections.<Address>emptyList());
            }
        };
    }

    public static List<PoiInfo> pois(List<Address> addresses) {
        List<PoiInfo> pois = new ArrayList<>();
        for (Address address : addresses) {
            pois.add(new PoiInfo(address));
        }
        return pois;
    }
}
