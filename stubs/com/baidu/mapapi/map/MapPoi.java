// Stand-in for the Baidu map SDK's MapPoi: the renderer draws no POIs, so none is ever clicked; see README.
package com.baidu.mapapi.map;

public class MapPoi {
}
