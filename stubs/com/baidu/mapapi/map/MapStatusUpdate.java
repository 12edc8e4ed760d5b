// Stand-in for the Baidu map SDK's MapStatusUpdate: a camera move (unset parts keep their value); see README.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
