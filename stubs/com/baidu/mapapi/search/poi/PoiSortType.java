// Stand-in for the Baidu search SDK's PoiSortType: order of a nearby search; see README.
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    comprehensive, distance_from_near_to_far
}
