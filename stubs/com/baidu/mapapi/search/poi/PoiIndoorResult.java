// Stand-in for the Baidu search SDK's PoiIndoorResult: never produced here (no indoor search); see README.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
