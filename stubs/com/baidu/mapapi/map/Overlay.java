// Stand-in for the Baidu map SDK's Overlay: something drawn on the map, removable; see README.
package com.baidu.mapapi.map;

public class Overlay {
    BaiduMap map;

    public void remove() {
        if (map != null) {
            map.remove(this);
            map = null;
        }
    }
}
