// Stand-in for the Baidu search SDK's PoiDetailResult: never produced here (no detail search); see README.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
