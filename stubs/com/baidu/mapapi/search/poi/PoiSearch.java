// Stand-in for the Baidu search SDK's PoiSearch: hands on to android.location.Geocoder; see README.
package com.baidu.mapapi.search.poi;

import android.location.Location;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    /** Places asked of the platform for one search, before paging. */
    private static final int MAX = 50;

    /** The listener when the answer comes: each set replaces it. */
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        String name = option.city == null ? option.keyword : option.keyword + " " + option.city;
        SearchResult.byName(name, MAX,
                found -> listener.onGetPoiResult(new PoiResult(SearchResult.pois(found), option.pageNum, option.pageCapacity)));
        return true;
    }

    /** The places named by the keyword that lie within the radius, nearest first when asked. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        SearchResult.byName(option.keyword, MAX,
                found -> listener.onGetPoiResult(new PoiResult(within(option, SearchResult.pois(found)), option.pageNum, option.pageCapacity)));
        return true;
    }

    private static List<PoiInfo> within(PoiNearbySearchOption option, List<PoiInfo> found) {
        List<PoiInfo> within = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        for (PoiInfo poi : found) {
            if (poi.location == null) {
                continue;
            }
            float[] metres = new float[1];
            Location.distanceBetween(option.location.latitude, option.location.longitude,
                    poi.location.latitude, poi.location.longitude, metres);
            if (metres[0] <= option.radius) {
                int at = within.size();
                if (option.sortType == PoiSortType.distance_from_near_to_far) {
                    while (at > 0 && distances.get(at - 1) > metres[0]) {
                        at--;
                    }
                }
                within.add(at, poi);
                distances.add(at, metres[0]);
            }
        }
        return within;
    }
}
