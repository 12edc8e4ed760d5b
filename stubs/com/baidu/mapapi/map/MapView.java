// Stand-in for the Baidu map SDK's MapView: a plain View that draws the map's state and turns taps into map events; see README.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Draws the state held by BaiduMap and turns gestures into calls on its listeners. Taps and long
 * presses test the topmost marker first, and a long press on a draggable marker makes later move
 * and up events drag it.
 */
public class MapView extends View {
    /** Marker size when its icon has no bitmap. */
    private static final int DOT = 40;

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private boolean zoomControls = true;
    private boolean scaleControl = true;
    private LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;
    private boolean loaded;
    private Marker dragged;

    public MapView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick(marker);
                } else if (marker == null && map.clickListener != null) {
                    map.clickListener.onMapClick(latLngAt(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (map.doubleClickListener != null) {
                    map.doubleClickListener.onMapDoubleClick(latLngAt(e.getX(), e.getY()));
                }
                return true;
            }

            /** On a draggable marker a long press starts dragging it; elsewhere it is a map long click. */
            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.draggable) {
                    dragged = marker;
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragStart(marker);
                    }
                } else if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(latLngAt(e.getX(), e.getY()));
                }
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
        invalidate();
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
        invalidate();
    }

    public void setLogoPosition(LogoPosition position) {
        logoPosition = position;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (dragged != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            Marker marker = dragged;
            marker.position = latLngAt(e.getX(), e.getY());
            invalidate();
            if (action == MotionEvent.ACTION_UP) {
                dragged = null;
            }
            if (map.markerDragListener != null && action == MotionEvent.ACTION_MOVE) {
                map.markerDragListener.onMarkerDrag(marker);
            } else if (map.markerDragListener != null) {
                map.markerDragListener.onMarkerDragEnd(marker);
            }
            return true;
        }
        return gestures.onTouchEvent(e);
    }

    /** The map has loaded once the view has a size. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            if (map.loadedCallback != null) {
                map.loadedCallback.onMapLoaded();
            }
        }
    }

    /** Degrees per pixel: the whole world is 256 px wide at zoom 0, twice as wide at each level. */
    private double degreesPerPixel() {
        // Latitude is scaled linearly, like longitude, with none of the Mercator stretch of the
        // SDK's map; at zoom 12 one pixel is 360 / 1,048,576, about 0.00034 degrees.
        return 360 / (256 * Math.pow(2, map.status.zoom));
    }

    /** The coordinate at a point of the view, the target being at its centre. */
    LatLng latLngAt(float x, float y) {
        double d = degreesPerPixel();
        LatLng target = map.status.target;
        return new LatLng(target.latitude - (y - getHeight() / 2f) * d, target.longitude + (x - getWidth() / 2f) * d);
    }

    private float x(LatLng p) {
        return (float) (getWidth() / 2f + (p.longitude - map.status.target.longitude) / degreesPerPixel());
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2f - (p.latitude - map.status.target.latitude) / degreesPerPixel());
    }

    /** A marker's icon stands on its point, centred. */
    private RectF bounds(Marker marker) {
        Bitmap icon = marker.icon == null ? null : marker.icon.bitmap(getContext());
        float w = icon == null ? DOT : icon.getWidth();
        float h = icon == null ? DOT : icon.getHeight();
        float x = x(marker.position);
        float y = y(marker.position);
        return new RectF(x - w / 2, y - h, x + w / 2, y);
    }

    /** The topmost marker under a point, or null. */
    private Marker markerAt(float x, float y) {
        for (int i = map.overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = map.overlays.get(i);
            if (overlay instanceof Marker && bounds((Marker) overlay).contains(x, y)) {
                return (Marker) overlay;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat colour stands in for the map, with no tiles; the zoom controls, scale bar and
        // logo position are stored but never drawn, unlike in the SDK's view.
        canvas.drawColor(map.mapType == 2 ? 0xFF35502F : 0xFFF2EFE9);
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                Bitmap icon = marker.icon == null ? null : marker.icon.bitmap(getContext());
                paint.setColor(0xFFE53935);
                paint.setAlpha((int) (255 * marker.alpha));
                if (icon != null) {
                    canvas.drawBitmap(icon, null, bounds(marker), paint);
                } else {
                    canvas.drawOval(bounds(marker), paint);
                }
            }
        }
        MyLocationData data = map.myLocationData;
        if (map.myLocationEnabled && data != null) {
            LatLng p = new LatLng(data.latitude, data.longitude);
            MyLocationConfiguration style = map.myLocationConfiguration;
            float radius = (float) (data.accuracy / 111000 / degreesPerPixel());
            paint.setColor(style == null ? 0x303388FF : style.fillColor);
            canvas.drawCircle(x(p), y(p), radius, paint);
            paint.setColor(0xFF3388FF);
            canvas.drawCircle(x(p), y(p), 8, paint);
        }
    }
}
