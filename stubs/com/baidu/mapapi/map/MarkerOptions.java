// Stand-in for the Baidu map SDK's MarkerOptions: builds a Marker; see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    public enum MarkerAnimateType {
        grow
    }

    private final Marker marker = new Marker();

    public MarkerOptions position(LatLng position) {
        marker.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        marker.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        marker.title = title;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        marker.draggable = draggable;
        return this;
    }

    /**
     * Alpha starts at 0 in this stub and is drawn fully transparent unless set, whereas the SDK's
     * marker alpha defaults to 1.
     */
    public MarkerOptions alpha(float alpha) {
        marker.alpha = alpha;
        return this;
    }

    /** The renderer draws no animation. */
    public MarkerOptions animateType(MarkerAnimateType type) {
        return this;
    }

    @Override
    Overlay create() {
        Marker made = new Marker();
        made.position = marker.position;
        made.icon = marker.icon;
        made.title = marker.title;
        made.draggable = marker.draggable;
        made.alpha = marker.alpha;
        return made;
    }
}
