/*
 * Bridges a React Native view to a Baidu map: it adds and removes image markers, configures the
 * my-location layer, recenters the camera and lays positioned buttons over a FrameLayout. Each
 * public add call takes a handle from one shared counter and returns it at once. The marker or
 * button is built later on the UI thread, and the result reaches JavaScript as an event on the
 * root view. The two maps keyed by handle are how later remove and hide calls find what was added.
 * Button clicks are split into single, double and long clicks by the listeners at the end.
 */
package com.calritro.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.calritro.tinyshop.R;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns no map of its own: the MapView, activity, React context and root FrameLayout are passed in
 * and kept for the life of the object.
 */
public class BerMapView {

    private static final String TAG = LogUtil.makeLogTag(BerMapView.class);
    /**
     * Window in milliseconds after a first click during which a second click is reported as a
     * double click instead of a single one.
     */
    private static final int DOUBLE_CLICK_TIME = 350;

    private Activity mActivity;
    /**
     * Shared by every marker bitmap copy; resetPaint restores these same three flags before each
     * draw so the alpha from one call does not carry into the next.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Drawable drawable = null;

    private ThemedReactContext mReactCtx;
    private FrameLayout mRootView;
    private MapView mMapView;
    /**
     * Created on the first decoded image, then pointed at each new bitmap with setBitmap, so one
     * Canvas is reused across calls.
     */
    private Canvas mCanvas;

    /**
     * Last handle given out; markers and sub views draw from this one sequence, and the first
     * handle is 1.
     */
    private int mId = 0;

    /**
     * Handle to marker, filled on the UI thread once the overlay exists and emptied by
     * removeAnnotation and removeAllAnnotation.
     */
    private Map<Integer, Marker> mOverlayItems = new HashMap<>();
    /**
     * Handle to button for sub views; removeMapSubView and setMapSubViewHidden look buttons up
     * here.
     */
    private Map<Integer, Button> mMapSubViews = new HashMap<>();

    /**
     * True while no first click is pending; the single-click thread and the click handler both
     * write it, hence volatile.
     */
    private volatile boolean waitDouble = true;

    public BerMapView(Activity activity, MapView mapView, ThemedReactContext context, FrameLayout flview) {
        mMapView = mapView;
        mActivity = activity;
        mReactCtx = context;
        mRootView = flview;
    }

    /**
     * Emits a named event to JavaScript with the root FrameLayout's id as the target view, which
     * is how the JS side ties events to this map.
     */
    private void sendViewEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), eventName, params);
    }

    /**
     * Pre-increment, so handles start at 1; removeAnnotation rejects 0 and negatives for that
     * reason.
     */
    private int getHandleId() {
        return ++mId;
    }

    /**
     * Returns the handle before the marker exists; the marker is added on the UI thread later and
     * onAddPointAnnotation reports it. If path cannot be decoded, a bundled icon is used and alpha
     * goes to the marker options unchanged instead of being baked into the bitmap.
     */
    public int addPointAnnotation(
            double latitude, double longitude, boolean animate, boolean draggable,
            double alpha, String path, String title, String subTitle, ReadableMap options
    ) {
        // Copy the image into a new bitmap with the requested alpha applied
        Bitmap bmp = BitmapFactory.decodeFile(path);

        Bitmap defBmp = null;
        if (null != bmp) {
            int defw = bmp.getWidth();
            int defh = bmp.getHeight();

            // Same size as the source, so the copy below is a plain 1:1 draw whose only change is
            // alpha.
            defBmp = Bitmap.createBitmap(defw, defh, Bitmap.Config.ARGB_8888);
            if (null == mCanvas) {
                mCanvas = new Canvas(defBmp);
            } else {
                mCanvas.setBitmap(defBmp);
            }
            resetPaint();
            // Alpha is expected in 0..1 and is truncated, so 0.5 gives 127. The marker options then
            // get alpha 1, so it applies once.
            mPaint.setAlpha((int) (255 * alpha));
            alpha = 1;

            // Clears the target to fully transparent so only the alpha-scaled source shows in the
            // result.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, defw, defh), mPaint);

            // The source is not needed once copied, so its memory is released now.
            bmp.recycle();

        }
        if (null == defBmp) {
            // Fallback when the file is missing or not a decodable image: the icon is looked up by
            // name in this app's drawable resources.
            int id = mActivity.getResources().getIdentifier("icon_gcoding", "drawable", mActivity.getPackageName());
            drawable = mActivity.getResources().getDrawable(id);
        } else {
            drawable = new BitmapDrawable(mActivity.getResources(), defBmp);
        }

        // Add Marker on Baidu
        LatLng p = new LatLng(latitude, longitude);

        // The descriptor is what the marker draws; with a decoded image it wraps the alpha-applied
        // copy, otherwise a named drawable resource.
        BitmapDescriptor newbitmap;
        if (defBmp == null) {
            newbitmap = BitmapDescriptorFactory.fromResource(mActivity.getResources().getIdentifier("baidu_icon_gcoding", "drawable", mActivity.getPackageName()));
        } else {
            newbitmap = BitmapDescriptorFactory.fromBitmap(defBmp);
            defBmp.recycle();
        }
        // Both branches build the same options; the only difference is the grow animation when
        // animate is true.
        if (animate) {
            OverlayOptions overlay = new MarkerOptions().position(p).icon(newbitmap)
                    .title(title).draggable(draggable).alpha((float) alpha).animateType(MarkerOptions.MarkerAnimateType.grow);
            int id = addOverlayItem(overlay, latitude, longitude);
            Log.i(TAG, " LBTJNI_MAPINFO addAnnotation iAnnotationHandle= " + id);
            return id;
        } else {
            OverlayOptions overlay = new MarkerOptions().position(p).icon(newbitmap)
                    .title(title).draggable(draggable).alpha((float) alpha);
            int id = addOverlayItem(overlay, latitude, longitude);
            Log.i(TAG, " LBTJNI_MAPINFO addAnnotation iAnnotationHandle= " + id);
            return id;
        }
    }

    /**
     * Paint.reset clears the flags too, so they are set again to keep anti-aliasing, bitmap
     * filtering and dithering.
     */
    private void resetPaint() {
        if (null != mPaint) {
            mPaint.reset();
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }
    }

    /**
     * Reserves the handle on the calling thread and returns it; the marker is added two hops
     * later, first onto the UI thread and then posted to the MapView's queue. A removeAnnotation
     * for this handle that runs before then finds no entry and reports failure.
     */
    private int addOverlayItem(final OverlayOptions item, final double latitude, final double longitude) {
        final int id = getHandleId();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMapView != null) {
                            Marker marker = (Marker) mMapView.getMap().addOverlay(item);
                            // The handle goes into the marker's extra info under "id", so code
                            // that receives a Marker can map it back to its handle.
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", id);
                            marker.setExtraInfo(bundle);
                            mOverlayItems.put(id, marker);
                            // The add event is sent only after the marker is stored, so the handle
                            // it carries already resolves in mOverlayItems.
                            onAddPointAnnotationCallBack(id, latitude, longitude);
                        } else {
                            Log.e(TAG, "addOverlayItem mBaiduMap is null");
                        }
                    }
                });
            }
        });
        return id;
    }

    private void onAddPointAnnotationCallBack(int iAnnotationHandle, double latitude, double longitude) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iAnnotationHandle);
        event.putDouble("latitude", latitude);
        event.putDouble("longitude", longitude);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onAddPointAnnotation", event);
    }

    /**
     * Handles below 1 are rejected at once on the caller's thread, since handles start at 1;
     * otherwise lookup and removal run on the UI thread, where markers are added.
     */
    public void removeAnnotation(int annotationHandle) {
        Log.e(TAG, " removeAnnotation annotationHandle= " + annotationHandle);
        if (annotationHandle <= 0) {
            onRemovePointAnnotationCallBack(false, "非法句柄", annotationHandle);
            return;
        }
        final int iAnnotationHandle = annotationHandle;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Marker info = mOverlayItems.get(iAnnotationHandle);
                // The entry is dropped before the checks, so the handle is forgotten even when
                // removal fails, and a second remove of the same handle reports failure.
                mOverlayItems.remove(iAnnotationHandle);
                if (mMapView == null || info == null) {
                    onRemovePointAnnotationCallBack(false, "地图句柄为空", iAnnotationHandle);
                } else {
                    info.remove();
                    onRemovePointAnnotationCallBack(true, "成功", iAnnotationHandle);
                }
            }
        });
    }

    private void onRemovePointAnnotationCallBack(boolean isSuccess, String errStr, int iAnnotationHandle) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iAnnotationHandle);
        event.putBoolean("result", isSuccess);
        event.putString("errMsg", errStr);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onRemovePointAnnotation", event);
    }

    /**
     * Clears the map's overlays, then empties the handle map and reports success with no failure
     * path.
     */
    public void removeAllAnnotation() {
        Log.d(TAG, "removeAllAnnotation");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView.getMap().clear();
                mOverlayItems.clear();
                onRemoveAllAnnotationsCallBack(true, "成功");
            }
        });
    }

    private void onRemoveAllAnnotationsCallBack(boolean isSuccess, String errStr) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("result", isSuccess);
        event.putString("errMsg", errStr);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onRemoveAllAnnotations", event);
    }

    /**
     * iTrackingMode picks the location mode: 1 compass, 2 following, any other value normal.
     * Colors arrive as long ARGB values and are cast to int, so 0xFF0000FF keeps its bits and
     * becomes a negative int.
     */
    public void updateLocationView(
        boolean iShow, long iFillColor,
        long iStrokeColor, boolean iShowArrow,
        String cLocationPicPath, int iTrackingMode
    ) {
        MyLocationConfiguration.LocationMode mCurrentMode;
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

        if (iTrackingMode == 1) {
            mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
        } else if (iTrackingMode == 2) {
            mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
        }

        // Hiding works by making both colors fully transparent; the location configuration is
        // still applied with the chosen icon.
        if (iShow == false) {
            iFillColor = 0x00ffffff;
            iStrokeColor = 0x00ffffff;
        }

        BitmapDescriptor mCurrentMarker=null ;
        // A null or empty path skips straight to the bundled center-point icon, and so does a null
        // result from fromPath.
        if (cLocationPicPath != null && !cLocationPicPath.isEmpty()) {
            mCurrentMarker = BitmapDescriptorFactory.fromPath(cLocationPicPath);
        }
        if (mCurrentMarker == null) {
            mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.baidu_icon_center_point);
        }

        mMapView.getMap().setMyLocationConfigeration(new MyLocationConfiguration(
            mCurrentMode, iShowArrow, mCurrentMarker, (int) iFillColor, (int) iStrokeColor
            )
        );
    }

    /**
     * Returns the handle before the button exists; the UI thread builds it in the passed layout
     * and then fires onAddSubView with the caller's tag, sent against the field's root view id.
     */
    public int addMapSubView(FrameLayout mRootView, int x, int y, int iWidth, int iHeight,
                             String iPicPath, String iSelectImg, String iTitle, int iFontSize,
                             long iFontColor, float iAlpha, String iTag) {

        // Every argument is copied to a final local so the UI-thread Runnable can capture it.
        final int id = getHandleId();
        final int width = iWidth;
        final int height = iHeight;
        final String imagePath = iPicPath;
        final String selectImg = iSelectImg;
        final String text = iTitle;
        final int fontSize = iFontSize;
        final long fontColor = iFontColor;
        final float alpha = iAlpha;
        final FrameLayout parentView = mRootView;
        final String tag = iTag;
        final int left = x;
        final int top = y;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = new Button(mActivity);
                btn.setWidth(width);
                btn.setHeight(height);
                btn.setOnClickListener(mViewClickListener);
                btn.setOnLongClickListener(mViewLongClickListener);
                btn.setText(text);
                btn.setTextSize(fontSize);
                btn.setTextColor((int) fontColor);
                // The handle is stored as the tag; both listeners read it back with an Integer
                // cast to name the view in their events.
                btn.setTag(id);
                btn.setPadding(0, 0, 0, 0);
                btn.setBackgroundColor(Color.BLACK);
                StateListDrawable drawable = new StateListDrawable();

                Drawable nDrawable = Drawable.createFromPath(imagePath);
                Drawable sDrawable = Drawable.createFromPath(selectImg);
                // Without a separate pressed image the normal image is reused, so the button looks
                // the same when pressed.
                sDrawable = sDrawable == null ? nDrawable : sDrawable;
                // Alpha is expected in 0..1 and scaled to 0..255, so 0.5f gives 127.
                drawable.setAlpha((int) (alpha * 255.0f));
                drawable.addState(new int[]{android.R.attr.state_pressed}, sDrawable);
                // An empty state set matches any state, so it must come after the pressed state,
                // or it would be picked first and the pressed image never shown.
                drawable.addState(new int[]{}, nDrawable);
                // If the normal image fails to load, the black background set above stays instead
                // of the state list.
                if (nDrawable != null && sDrawable != null) {
                    btn.setBackgroundDrawable(drawable);
                }

                FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(width, height);
                // Keeps the button inside the parent's right edge once the parent is laid out:
                // right 1080, x 1000, width 200 gives leftMargin 880. Before layout getRight is 0
                // and x is used as given.
                if (parentView.getRight() > 0 && left + width > parentView.getRight()) {
                    rlp.leftMargin = parentView.getRight() - width;
                } else {
                    rlp.leftMargin = left;
                }

                rlp.topMargin = top;

                parentView.addView(btn, rlp);
                mMapSubViews.put(id, btn);

                onAddSubViewCallBack(true, "成功", id, tag);
            }
        });
        return id;
    }

    private void onAddSubViewCallBack(boolean isSuccess, String errStr, int iWidgetHandle, String iTag) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iWidgetHandle);
        event.putString("tag", iTag);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onAddSubView", event);
    }

    /**
     * Removes the button from the passed layout and forgets its handle; an unknown handle is
     * ignored and no event is sent.
     */
    public void removeMapSubView(FrameLayout mRootView,int subViewId) {
        final FrameLayout rootView = mRootView;
        final int id = subViewId;
        mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Button info = mMapSubViews.get(id);
                if (info != null) {
                    rootView.removeView(info);
                    mMapSubViews.remove(id);
                }
            }
        });
    }

    private void onRemoveSubViewCallBack(boolean isSuccess, String errStr, int iWidgetHandle) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iWidgetHandle);
        event.putString("errMsg", errStr);
        event.putBoolean("result", isSuccess);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onRemoveSubView", event);
    }

    /**
     * Runs on the calling thread, unlike the add and remove methods; handle 0 returns with no
     * event, while any other unknown handle reports failure.
     */
    public void setMapSubViewHidden(int subViewId, boolean isHidden) {
        if (subViewId == 0) {
            return;
        }
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        final int visible = isHidden ? View.GONE : View.VISIBLE;

        Button info = mMapSubViews.get(subViewId);
        boolean bSuccess = true;
        String errStr = "成功";
        if (info != null) {
            if (info.getVisibility() != visible) {
                info.setVisibility(visible);
            }
        } else {
            bSuccess = false;
            errStr = "失败,句柄未找到";
        }
        onSetSubViewHiddenCallBack(bSuccess, errStr, subViewId, isHidden);
    }

    private void onSetSubViewHiddenCallBack(boolean isSuccess, String errStr, int iWidgetHandle, boolean isHidden) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iWidgetHandle);
        event.putString("errMsg", errStr);
        event.putBoolean("result", isSuccess);
        event.putBoolean("isHidden", isHidden);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onSetSubViewHidden", event);
    }

    /**
     * Keeps the current zoom and only moves the target, animating the camera to it.
     */
    public void moveCenterCoordinateTo(double latitude, double longitude) {
        if (mMapView != null) {
            final LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(ll).zoom(mMapView.getMap().getMapStatus().zoom);
            mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    // A second click within DOUBLE_CLICK_TIME counts as a double click
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = (Integer) view.getTag();

            // A first click sets waitDouble false and starts a thread that sleeps
            // DOUBLE_CLICK_TIME; if no second click has set it back to true by then, it sends a
            // single click. A second click within 350 ms sets it true and sends the double click
            // at once, and the waking thread then sees true and sends nothing.
            if (waitDouble) {
                waitDouble = false;
                Thread t = new Thread() {
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            if (!waitDouble) {
                                waitDouble = true;
                                WritableMap event = Arguments.createMap();
                                // The handle is sent as a double here, unlike the int handles in
                                // the annotation events.
                                event.putDouble("handle", id);
                                sendViewEvent(mReactCtx, "onMapSubViewClicked", event);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
            } else {
                waitDouble = true;
                WritableMap event = Arguments.createMap();
                event.putDouble("handle", id);
                sendViewEvent(mReactCtx, "onMapSubViewDoubleClick", event);
            }
        }
    };

    private View.OnLongClickListener mViewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int id = (Integer) view.getTag();
            WritableMap event = Arguments.createMap();
            event.putDouble("handle", id);
            sendViewEvent(mReactCtx, "onMapSubViewLongClick", event);
            // Returning false leaves the long press unconsumed, so a click can still follow when
            // the finger lifts.
            return false;
        }
    };

}
