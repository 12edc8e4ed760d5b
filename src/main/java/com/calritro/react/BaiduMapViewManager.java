/*
 * Hosts a Baidu map inside a React Native native component. createViewInstance builds a
 * FrameLayout holding a MapView and a hidden centre pin, wires map and marker listeners that push
 * events to JS through sendViewEvent, and hands annotation and sub-view work to a BerMapView.
 * Props arrive through the @ReactProp setters, and imperative calls arrive through receiveCommand,
 * keyed by getCommandsMap. A LocationClient feeds fixes to MyLocationListenner. One set of view
 * fields is overwritten by each createViewInstance, so props, commands, events and location
 * updates act on the most recently created view, whatever view argument is passed.
 */
package com.calritro.react;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.calritro.map.BaiduMapShadowNode;
import com.calritro.map.BerMapView;
import com.calritro.tinyshop.R;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

/**
 * The FrameLayout passed into each setter and command is never read; every method works through
 * the fields below, which hold the last view built.
 */
public class BaiduMapViewManager extends SimpleViewManager<FrameLayout> {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = LogUtil.makeLogTag(BaiduMapViewManager.class);

    //添加点标注命令
    public static final int COMMAND_addPointAnnotation = 1;

    //删除点标注命令
    public static final int COMMAND_removePointAnnotation = 2;

    //删除所有标注命令
    public static final int COMMAND_removeAllAnnotations = 3;

    //中心点坐标标识修改命令
    public static final int COMMAND_updateCenterCoordinateView = 4;

    //定位标识修改命令
    public static final int COMMAND_updateLocationView = 5;

    //添加底图按钮命令
    public static final int COMMAND_addMapSubView = 6;

    //删除底图按钮命令
    public static final int COMMAND_removeMapSubView = 7;

    //隐藏底图按钮命令
    public static final int COMMAND_setMapSubViewHidden = 8;

    //移动中心点命令
    public static final int COMMAND_moveCenterCoordinateTo = 9;

    //删除所有监听器命令
    public static final int COMMAND_removeAllListeners = 10;

    /**
     * Created on the first autoGetLocation prop and reused by later calls; onDropViewInstance
     * stops it.
     */
    LocationClient mLocClient;
    /**
     * The map inside the newest root, read by every prop setter and by the location listener.
     */
    MapView mMapView;

    /**
     * Starts true and is cleared by the first location fix that recenters the map, so recentering
     * happens once per true value set by the autoGetLocation prop.
     */
    private boolean mAutoGetLocation = true;
    /**
     * A single listener instance shared across all views; it reads the manager's fields when a fix
     * arrives, not when it was registered.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Its React tag, read through getId, is both the event target passed to receiveEvent and the
     * "target" string placed in event payloads.
     */
    private FrameLayout mRootView;

    /**
     * Used as the Android context for the FrameLayout, MapView, pin ImageView, BerMapView and
     * LocationClient, instead of the themed React context.
     */
    private Activity mActivity;
    /**
     * Receives the annotation, location-view, sub-view and move-centre commands; it is built with
     * the map, context and root of the newest view.
     */
    private BerMapView mBerMapView;
    private ThemedReactContext mReactCtx;
    /**
     * Centre pin drawn over the map; hidden until the centerCoordinate prop is set, and restyled
     * by the updateCenterCoordinateView command.
     */
    private ImageView mCenterView;

    /**
     * The activity must be supplied when the manager is registered, because no view can be built
     * from the React context alone.
     */
    public BaiduMapViewManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Layout for this component is measured by BaiduMapShadowNode; getShadowNodeClass must report
     * the same class.
     */
    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new BaiduMapShadowNode();
    }

    @Override
    public Class getShadowNodeClass() {
        return BaiduMapShadowNode.class;
    }

    /**
     * JS must use this exact string to look up the native component.
     */
    @Override
    public String getName() {
        return "BerBaiduMapView";
    }

    @Override
    protected FrameLayout createViewInstance(final ThemedReactContext reactContext) {
        // Overwriting the stored context here is why sendViewEvent, and every listener below,
        // reports through the newest view's context.
        mReactCtx = reactContext;
        mRootView = new FrameLayout(mActivity);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Zoom buttons and the scale bar start hidden; the showMapScaleBar prop can turn the scale
        // bar back on.
        mMapView = new MapView(mActivity);
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);
        // The map is added before the pin, so the pin is drawn above it.
        mRootView.addView(mMapView, param);

        // Must run after the MapView is in the root, because BerMapView also receives the root and
        // adds sub-views to it.
        mBerMapView = new BerMapView(mActivity, mMapView, mReactCtx, mRootView);

        mCenterView = new ImageView(mActivity);
        FrameLayout.LayoutParams lp = new
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // With centre gravity in a FrameLayout, a bottom margin moves the child up, so the pin
        // sits 30 pixels above the exact centre.
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = 30;
        mCenterView.setImageResource(R.drawable.baidu_pin_red);
        mRootView.addView(mCenterView, lp);
        // Kept GONE so it takes no layout until setCenterCoordinate makes it visible.
        mCenterView.setVisibility(View.GONE);

        mMapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Sent with no payload, so JS gets no target or coordinates for this event.
                sendViewEvent(mReactCtx, "onMapViewDidFinishLoading", null); //地图加载完成的回调
            }
        });

        mMapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Fires repeatedly while the map moves; each call sends the current centre and
                // zoom, for example latitude 39.9, longitude 116.4 and zoomlevel 15.0.
                WritableMap event = Arguments.createMap();
                event.putDouble("latitude", mapStatus.target.latitude);
                event.putDouble("longitude", mapStatus.target.longitude);
                event.putDouble("zoomlevel", mapStatus.zoom);
                event.putString("target", String.valueOf(mRootView.getId()));

                sendViewEvent(mReactCtx, "onMapViewRegionWillChangeAnimated", event); //地图状态将要变化事件
            }

            // Runs once per completed move; this is the only place the pin is animated.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                //中心点标识存在时产生动画
                if (mCenterView.getVisibility() == View.VISIBLE) {
                    // Moves the pin from its place to 80 pixels higher over 400 ms. No fill-after
                    // is set, so the pin returns to its laid-out position when the animation ends.
                    TranslateAnimation tAnim = new TranslateAnimation(0, 0, 0, -80);
                    tAnim.setDuration(400);
                    tAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                    mCenterView.startAnimation(tAnim);
                }

                WritableMap event = Arguments.createMap();
                event.putDouble("latitude", mapStatus.target.latitude);
                event.putDouble("longitude", mapStatus.target.longitude);
                event.putDouble("zoomlevel", mapStatus.zoom);
                event.putString("target", String.valueOf(mRootView.getId()));

                sendViewEvent(mReactCtx, "onMapViewRegionDidChangeAnimated", event); //地图状态已经变化事件
            }
        });

        //地图单击
        mMapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The click gives only a coordinate, so the zoom level is read from the current
                // map status.
                WritableMap event = Arguments.createMap();
                event.putDouble("latitude", latLng.latitude);
                event.putDouble("longitude", latLng.longitude);
                event.putDouble("zoomlevel", mMapView.getMap().getMapStatus().zoom);
                event.putString("target", String.valueOf(mRootView.getId()));

                sendViewEvent(mReactCtx, "onMapViewClickedMapBlank", event); //地图点击事件
            }

            // POI taps send no event to JS.
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        //地图双击
        mMapView.getMap().setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener() {
            @Override
            public void onMapDoubleClick(LatLng latLng) {
                WritableMap event = Arguments.createMap();
                event.putDouble("latitude", latLng.latitude);
                event.putDouble("longitude", latLng.longitude);
                event.putDouble("zoomlevel", mMapView.getMap().getMapStatus().zoom);
                event.putString("target", String.valueOf(mRootView.getId()));

                sendViewEvent(mReactCtx, "onMapViewDoubleClick", event); //地图双击事件
            }
        });

        //地图长按
        mMapView.getMap().setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                WritableMap event = Arguments.createMap();
                event.putDouble("latitude", latLng.latitude);
                event.putDouble("longitude", latLng.longitude);
                event.putDouble("zoomlevel", mMapView.getMap().getMapStatus().zoom);
                event.putString("target", String.valueOf(mRootView.getId()));

                sendViewEvent(mReactCtx, "onMapViewLongClick", event);  //地图长按事件
            }
        });

        //点击标注事件
        mMapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                WritableMap event = Arguments.createMap();
                // Expects each marker to carry an extra-info Bundle with an int under "id"; JS
                // receives that int as "handle".
                event.putInt("handle", marker.getExtraInfo().getInt("id"));
                event.putString("target", String.valueOf(mRootView.getId()));

                sendViewEvent(mReactCtx, "onDidSelectAnnotationView", event); //标注点击事件
                return false;
            }
        });

        //标注拖动事件
        mMapView.getMap().setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
            // All three drag callbacks send onDidMoveAnnotationView and differ only in newState: 1
            // at start, 2 while dragging and 4 at the end.
            @Override
            public void onMarkerDrag(Marker marker) {
                WritableMap event = Arguments.createMap();
                event.putInt("handle", marker.getExtraInfo().getInt("id"));
                event.putString("target", String.valueOf(mRootView.getId()));
                event.putInt("newState", 2);

                sendViewEvent(mReactCtx, "onDidMoveAnnotationView", event); //标注拖动中
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                WritableMap event = Arguments.createMap();
                event.putInt("handle", marker.getExtraInfo().getInt("id"));
                event.putString("target", String.valueOf(mRootView.getId()));
                event.putInt("newState", 4);

                sendViewEvent(mReactCtx, "onDidMoveAnnotationView", event); //标注拖动结束
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                WritableMap event = Arguments.createMap();
                event.putInt("handle", marker.getExtraInfo().getInt("id"));
                event.putString("target", String.valueOf(mRootView.getId()));
                event.putInt("newState", 1); //标注拖动开始

                sendViewEvent(mReactCtx, "onDidMoveAnnotationView", event);
            }
        });

        // React assigns the tag to this root, and that tag is what every event and "target" value
        // refers to.
        return mRootView;
    }

    /**
     * 向js发送事件
     */
    private void sendViewEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        mReactCtx
                .getJSModule(RCTEventEmitter.class)
                .receiveEvent(mRootView.getId(), eventName, params);
    }

    /**
     * The int is passed straight to setMapType; the default of 1 is applied when JS omits or
     * clears the prop.
     */
    @ReactProp(name = "mapType", defaultInt = 1)
    public void setMapMode(FrameLayout mapView, int arg) {
        Log.i(TAG, "mapType:" + arg);
        mMapView.getMap().setMapType(arg);
    }

    /**
     * Keeps the current zoom and only animates the target. A map without "latitude" or "longitude"
     * throws, and the error is logged. The pin is still shown afterwards, even when the move
     * failed.
     */
    @ReactProp(name = "centerCoordinate")
    public void setCenterCoordinate(FrameLayout mapView, ReadableMap arg) {
        Log.d(TAG, "centerCoordinate:" + arg);
        try {
            double latitude = arg.getDouble("latitude");
            double longitude = arg.getDouble("longitude");
            LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(ll).zoom(mMapView.getMap().getMapStatus().zoom);
            mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        mCenterView.setVisibility(View.VISIBLE);
    }

    @ReactProp(name = "zoomEnabled", defaultBoolean = true)
    public void setZoomEnabled(FrameLayout mapView, Boolean isEnabled) {
        Log.d(TAG, "zoomEnabled " + isEnabled);
        mMapView.getMap().getUiSettings().setZoomGesturesEnabled(isEnabled);
    }

    /**
     * Keeps the current centre and animates only the zoom, for example from 12 to 16 around the
     * same point.
     */
    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(FrameLayout mapView, float arg) {
        Log.d(TAG, "zoomLevel " + arg);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(mMapView.getMap().getMapStatus().target, arg);
        mMapView.getMap().animateMapStatus(u);
    }

    /**
     * Passes the map's current maximum back in unchanged, so setting minZoomLevel and maxZoomLevel
     * in either order leaves both bounds applied.
     */
    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(FrameLayout mapView, float arg) {
        Log.d(TAG, "minZoomLevel " + arg);
        mMapView.getMap().setMaxAndMinZoomLevel(mMapView.getMap().getMaxZoomLevel(), arg);
    }

    /**
     * Mirrors setMinZoomLevel: the current minimum is read back from the map so that only the
     * maximum changes.
     */
    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(FrameLayout mapView, float arg) {
        Log.d(TAG, "maxZoomLevel " + arg);
        mMapView.getMap().setMaxAndMinZoomLevel(arg, mMapView.getMap().getMinZoomLevel());
    }

    @ReactProp(name = "scrollEnabled", defaultBoolean = true)
    public void setScrollEnabled(FrameLayout mapView, Boolean isScrollEnabled) {
        Log.d(TAG, "scrollEnabled " + isScrollEnabled);
        mMapView.getMap().getUiSettings().setScrollGesturesEnabled(isScrollEnabled);
    }

    @ReactProp(name = "overlookEnabled", defaultBoolean = true)
    public void setOverlookEnabled(FrameLayout mapView, Boolean isEnabled) {
        Log.d(TAG, "overlookEnabled " + isEnabled);
        mMapView.getMap().getUiSettings().setOverlookingGesturesEnabled(isEnabled);
    }

    @ReactProp(name = "rotateEnabled", defaultBoolean = true)
    public void setRotateEnabled(FrameLayout mapView, Boolean isEnabled) {
        Log.d(TAG, "rotateEnabled " + isEnabled);
        mMapView.getMap().getUiSettings().setRotateGesturesEnabled(isEnabled);
    }

    /**
     * Reverses the showScaleControl(false) set in createViewInstance when true, which is also the
     * default.
     */
    @ReactProp(name = "showMapScaleBar", defaultBoolean = true)
    public void setShowMapScaleBar(FrameLayout mapView, Boolean isEnabled) {
        Log.d(TAG, "showMapScaleBar " + isEnabled);
        mMapView.showScaleControl(isEnabled);
    }

    /**
     * Maps 0 to 5 onto left-bottom, left-top, centre-bottom, centre-top, right-bottom and
     * right-top; any other value leaves the logo where it is.
     */
    @ReactProp(name = "logoPosition", defaultInt = 0)
    public void setLogoPosition(FrameLayout mapView, int position) {
        Log.d(TAG, "logoPosition " + position);

        switch (position) {
            case 0:
                mMapView.setLogoPosition(LogoPosition.logoPostionleftBottom);
                break;
            case 1:
                mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
                break;
            case 2:
                mMapView.setLogoPosition(LogoPosition.logoPostionCenterBottom);
                break;
            case 3:
                mMapView.setLogoPosition(LogoPosition.logoPostionCenterTop);
                break;
            case 4:
                mMapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
                break;
            case 5:
                mMapView.setLogoPosition(LogoPosition.logoPostionRightTop);
                break;
            default:
                break;
        }
    }

    /**
     * Only toggles the location layer. The dot's data comes from MyLocationListenner, so nothing
     * shows until autoGetLocation has started the client.
     */
    @ReactProp(name = "showsUserLocation", defaultBoolean = true)
    public void setShowsUserLocation(FrameLayout mapView, Boolean isEnabled) {
        Log.d(TAG, "showsUserLocation " + isEnabled);
        mMapView.getMap().setMyLocationEnabled(isEnabled);
    }

    /**
     * Runs for false as well as true, so any value of this prop starts locating and sends
     * onMapViewWillStartLocatingUser.
     */
    @ReactProp(name = "autoGetLocation", defaultBoolean = true)
    public void setAutoGetLocation(FrameLayout mapView, Boolean isEnabled) {
        Log.d(TAG, "autoGetLocation " + isEnabled);
        mAutoGetLocation = isEnabled;
        // One LocationClient is created lazily and started again by each call, on the shared
        // listener. The flag set above only decides whether the next fix recenters the map.
        if (mLocClient == null) {
            mLocClient = new LocationClient(mActivity);
        }
        mLocClient.registerLocationListener(myListener);
        // A new option object is built on each call and replaces the last: GPS on, bd09ll
        // coordinates, and a 1000 ms request interval, so fixes keep arriving about once a second.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();

        // Sent right after start, before any fix has reached the listener.
        WritableMap event = Arguments.createMap();
        event.putString("target", String.valueOf(mRootView.getId()));
        sendViewEvent(mReactCtx, "onMapViewWillStartLocatingUser", event);  //开始定位事件
    }

    /**
     * Location serves the newest view only, so it stops when that view is dropped; the next
     * autoGetLocation starts it again.
     */
    @Override
    public void onDropViewInstance(FrameLayout view) {
        // The identity check skips drops of older views, whose root is no longer the stored one.
        if (view == mRootView && mLocClient != null) {
            mLocClient.stop();
        }
    }

    /**
     * Arguments are positional. Each slot is type-checked and keeps its local default when the
     * type differs, so a null at one index leaves that value at its default. Only index 0 is
     * guarded by the size check.
     */
    @Override
    public void receiveCommand(FrameLayout root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            // Layout: [latitude, longitude, jumpToCoordinate, isLockedToScreen, transparency,
            // icon, title]. Transparency defaults to 0.1, and the last two BerMapView arguments
            // are always null from here.
            case COMMAND_addPointAnnotation: {
                if (args != null && args.size() > 0) {
                    double latitude = 0.0;
                    double longitude = 0.0;
                    boolean jumpToCoordinate = false;
                    boolean isLockedToScreen = false;
                    double transparency = 0.1;
                    String icon = null;
                    String title = null;

                    if (args.getType(0) == ReadableType.Number) {
                        latitude = args.getDouble(0);
                    }

                    if (args.getType(1) == ReadableType.Number) {
                        longitude = args.getDouble(1);
                    }

                    if (args.getType(2) == ReadableType.Boolean) {
                        jumpToCoordinate = args.getBoolean(2);
                    }
                    if (args.getType(3) == ReadableType.Boolean) {
                        isLockedToScreen = args.getBoolean(3);
                    }

                    if (args.getType(4) == ReadableType.Number) {
                        transparency = args.getDouble(4);
                    }
                    if (args.getType(5) == ReadableType.String) {
                        icon = args.getString(5);
                    }

                    if (args.getType(6) == ReadableType.String) {
                        title = args.getString(6);
                    }

                    mBerMapView.addPointAnnotation(latitude, longitude, jumpToCoordinate, isLockedToScreen, transparency, icon, title, null, null);
                }
                break;
            }

            // JS numbers arrive as doubles and are truncated to int, so 3.0 becomes handle 3. A
            // non-number at index 0 removes handle 0.
            case COMMAND_removePointAnnotation: {
                if (args != null && args.size() > 0) {
                    int annotationHandle = 0;

                    if (args.getType(0) == ReadableType.Number) {
                        annotationHandle = (int) args.getDouble(0);
                    }
                    mBerMapView.removeAnnotation(annotationHandle);
                }

                break;
            }

            // Takes no arguments, so a null args array is accepted.
            case COMMAND_removeAllAnnotations: {
                mBerMapView.removeAllAnnotation();
                break;
            }

            // Layout: [width, height, alpha, imgPath]. The width, height and alpha are used as
            // given, with no conversion between units.
            case COMMAND_updateCenterCoordinateView: {
                if (args != null && args.size() > 0) {
                    double width = 30.0;
                    double height = 30.0;
                    double alpha = 0.0;
                    String imgPath = null;

                    if (args.getType(0) == ReadableType.Number) {
                        width = args.getDouble(0);
                    }

                    if (args.getType(1) == ReadableType.Number) {
                        height = args.getDouble(1);
                    }

                    if (args.getType(2) == ReadableType.Number) {
                        alpha = args.getDouble(2);
                    }

                    if (args.getType(3) == ReadableType.String) {
                        imgPath = args.getString(3);
                    }

                    // Alpha defaults to 0.0, so omitting index 2 makes the pin fully transparent.
                    mCenterView.setAlpha((float) alpha);

                    Bitmap bm = null;
                    // A null or empty path skips decoding. decodeFile returns null when the file
                    // cannot be read, and that falls through to the built-in pin below.
                    if (imgPath != null && !imgPath.isEmpty()) {
                        bm = BitmapFactory.decodeFile(imgPath);
                    }
                    FrameLayout.LayoutParams lp = null;
                    if (bm != null) {
                        mCenterView.setImageBitmap(bm);
                        // With a custom image, the pin takes the given size and is raised by its
                        // own height. For example, 40 by 60 gives a bottom margin of 60.
                        lp = new FrameLayout.LayoutParams((int) width, (int) height);
                        lp.bottomMargin = (int) height;
                    } else {
                        // Restores the default pin, with wrap-content size and a 30 pixel lift, so
                        // width and height are ignored when no image loads.
                        mCenterView.setImageResource(R.drawable.baidu_pin_red);
                        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.bottomMargin = 30;
                    }

                    // Gravity is set after either branch because both branches build fresh
                    // LayoutParams that lack it.
                    lp.gravity = Gravity.CENTER;
                    mCenterView.setLayoutParams(lp);
                }
                break;
            }

            // Layout: [isAccuracyCircleShow, fillColor, strokeColor, imagePath, enableDirection,
            // locationMode]. The image path comes before the direction flag here, but the call
            // below passes them in the opposite order.
            case COMMAND_updateLocationView: {
                if (args != null && args.size() > 0) {
                    boolean isAccuracyCircleShow = true;
                    long accuracyCircleFillColor = 30;
                    long accuracyCircleStrokeColor = 0;
                    boolean enableDirection = false;
                    String imagePath = null;
                    int locationMode = 0;

                    if (args.getType(0) == ReadableType.Boolean) {
                        isAccuracyCircleShow = args.getBoolean(0);
                    }

                    if (args.getType(1) == ReadableType.Number) {
                        // Colours come from JS as numbers and are cast to long, so any fraction is
                        // dropped.
                        accuracyCircleFillColor = (long) args.getDouble(1);
                    }

                    if (args.getType(2) == ReadableType.Number) {
                        accuracyCircleStrokeColor = (long) args.getDouble(2);
                    }

                    if (args.getType(3) == ReadableType.String) {
                        imagePath = args.getString(3);
                    }
                    if (args.getType(4) == ReadableType.Boolean) {
                        enableDirection = args.getBoolean(4);
                    }
                    if (args.getType(5) == ReadableType.Number) {
                        locationMode = (int) args.getDouble(5);
                    }
                    mBerMapView.updateLocationView(isAccuracyCircleShow, accuracyCircleFillColor, accuracyCircleStrokeColor,
                            enableDirection, imagePath, locationMode);
                }

                break;
            }

            // Layout: [x, y, width, height, defaultImg, selectImg, title, fontSize, fontColor,
            // alpha, action]. Sizes and positions are truncated to int, and y defaults to 30 while
            // x defaults to 0.
            case COMMAND_addMapSubView: {
                if (args != null && args.size() > 0) {
                    double x = 0.0;
                    double y = 30.0;
                    double width = 0.0;
                    double height = 0.0;
                    String defaultImg = null;
                    String selectImg = null;
                    String title = null;
                    double fontSize = 0.0;
                    long fontColor = 0;
                    double alpha = 0.0;
                    String action = null;

                    if (args.getType(0) == ReadableType.Number) {
                        x = args.getDouble(0);
                    }

                    if (args.getType(1) == ReadableType.Number) {
                        y = args.getDouble(1);
                    }

                    if (args.getType(2) == ReadableType.Number) {
                        width = args.getDouble(2);
                    }

                    if (args.getType(3) == ReadableType.Number) {
                        height = args.getDouble(3);
                    }

                    if (args.getType(4) == ReadableType.String) {
                        defaultImg = args.getString(4);
                    }

                    if (args.getType(5) == ReadableType.String) {
                        selectImg = args.getString(5);
                    }

                    if (args.getType(6) == ReadableType.String) {
                        title = args.getString(6);
                    }

                    if (args.getType(7) == ReadableType.Number) {
                        fontSize = args.getDouble(7);
                    }

                    if (args.getType(8) == ReadableType.Number) {
                        fontColor = (long) args.getDouble(8);
                    }

                    if (args.getType(9) == ReadableType.Number) {
                        alpha = args.getDouble(9);
                    }

                    if (args.getType(10) == ReadableType.String) {
                        action = args.getString(10);
                    }

                    mBerMapView.addMapSubView(mRootView, (int) x, (int) y, (int) width, (int) height, defaultImg, selectImg,
                            title, (int) fontSize, fontColor, (float) alpha, action);
                }

                break;
            }

            case COMMAND_removeMapSubView: {
                // Unlike removePointAnnotation, nothing is removed unless index 0 is a number;
                // there is no fallback handle.
                if (args != null && args.size() > 0 && args.getType(0) == ReadableType.Number) {
                    int handle = (int) args.getDouble(0);
                    mBerMapView.removeMapSubView(mRootView, handle);
                }
                break;
            }

            // Layout: [handle, isHidden]. Defaults are handle 0 and false, so a bad flag makes the
            // sub-view visible.
            case COMMAND_setMapSubViewHidden: {
                if (args != null && args.size() > 0) {
                    boolean isHidden = false;
                    int handle = 0;

                    if (args.getType(0) == ReadableType.Number) {
                        handle = (int) args.getDouble(0);
                    }
                    if (args.getType(1) == ReadableType.Boolean) {
                        isHidden = args.getBoolean(1);
                    }
                    mBerMapView.setMapSubViewHidden(handle, isHidden);
                }
                break;
            }

            // Layout: [latitude, longitude], each defaulting to 0.0. Unlike the centerCoordinate
            // prop, this leaves the pin's visibility unchanged.
            case COMMAND_moveCenterCoordinateTo: {
                if (args != null && args.size() > 0) {
                    double latitude = 0.0;
                    double longitude = 0.0;

                    if (args.getType(0) == ReadableType.Number) {
                        latitude = args.getDouble(0);
                    }

                    if (args.getType(1) == ReadableType.Number) {
                        longitude = args.getDouble(1);
                    }

                    mBerMapView.moveCenterCoordinateTo(latitude, longitude);
                }

                break;
            }

            // Only logs; no listener is detached.
            case COMMAND_removeAllListeners: {
                Log.i(TAG, "COMMAND_removeAllListeners is call");
                break;
            }

            default:
                break;
        }
    }

    /**
     * The keys are the method names JS dispatches. Command 5 is exposed as
     * "updateLocationViewAndroid", not under its constant's name.
     */
    @Override
    @javax.annotation.Nullable
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> map = MapBuilder.of("addPointAnnotation", COMMAND_addPointAnnotation);
        map.put("removePointAnnotation", COMMAND_removePointAnnotation);
        map.put("removeAllAnnotations", COMMAND_removeAllAnnotations);
        map.put("updateCenterCoordinateView", COMMAND_updateCenterCoordinateView);
        map.put("updateLocationViewAndroid", COMMAND_updateLocationView);
        map.put("addMapSubView", COMMAND_addMapSubView);
        map.put("removeMapSubView", COMMAND_removeMapSubView);
        map.put("setMapSubViewHidden", COMMAND_setMapSubViewHidden);
        map.put("moveCenterCoordinateTo", COMMAND_moveCenterCoordinateTo);
        map.put("removeAllListeners", COMMAND_removeAllListeners);
        return map;
    }

    /**
     * 自定义BubblingEventTypeConstant,如果不添加BubblingEventTyoeConstant映射，
     * 即使在接口中申明了，也不能回调到js层的事件。
     *
     * @return 返回自定义的BubblingEventTypeConstants
     */
    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Each entry maps an event name to itself for the bubbled phase, so the JS prop name
        // equals the native event name. Every name passed to sendViewEvent in this class is listed
        // here.
        Map<String, Object> map = MapBuilder.<String, Object>builder()
                .put(
                        "onAddPointAnnotation",
                        MapBuilder.of(
                                "phasedRegistrationNames", MapBuilder.of("bubbled", "onAddPointAnnotation")
                        ))
                .build();

        map.put("onRemovePointAnnotation", MapBuilder.of(
                "phasedRegistrationNames", MapBuilder.of("bubbled", "onRemovePointAnnotation")));

        map.put("onRemoveAllAnnotations", MapBuilder.of(
                "phasedRegistrationNames", MapBuilder.of("bubbled", "onRemoveAllAnnotations")));

        map.put("onAddSubView", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAddSubView")));
        map.put("onRemoveSubView", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onRemoveSubView")));
        map.put("onSetSubViewHidden", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onSetSubViewHidden")));
        map.put("onMapViewLongClick", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewLongClick")));

        map.put("onMapSubViewClicked", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapSubViewClicked")));
        map.put("onMapSubViewDoubleClick", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapSubViewDoubleClick")));
        map.put("onMapSubViewLongClick", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapSubViewLongClick")));

        map.put("onMapViewDidFinishLoading", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewDidFinishLoading")));
        map.put("onMapViewClickedMapBlank", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewClickedMapBlank")));
        map.put("onMapViewDoubleClick", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewDoubleClick")));
        map.put("onMapViewRegionWillChangeAnimated", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewRegionWillChangeAnimated")));
        map.put("onMapViewRegionDidChangeAnimated", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewRegionDidChangeAnimated")));
        map.put("onDidSelectAnnotationView", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onDidSelectAnnotationView")));
        map.put("onDidMoveAnnotationView", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onDidMoveAnnotationView")));

        map.put("onMapViewWillStartLocatingUser", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewWillStartLocatingUser")));
        map.put("onMapViewDidUpdateUserLocation", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewDidUpdateUserLocation")));
        map.put("onMapViewDidFailToLocateUser", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapViewDidFailToLocateUser")));

        return map;
    }

    /**
     * The listener is an inner class, so it reads mMapView, mRootView and mReactCtx at the moment
     * a fix arrives, and it reports to the newest view.
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // A null fix, or no map yet, is reported as a failure with only "target"; nothing is
            // drawn or moved.
            if (location == null || mMapView == null) {
                WritableMap event = Arguments.createMap();
                event.putString("target", String.valueOf(mRootView.getId()));
                sendViewEvent(mReactCtx, "onMapViewDidFailToLocateUser", event);  //定位失败事件
                return;
            }
            Log.i(TAG, "onReceiveLocation getLatitude=" + location.getLatitude() + ",getLongitude=" + location.getLongitude());
            // Accuracy uses the fix radius, while direction is fixed at 100 rather than taken from
            // the fix.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            // Moves the location dot; it is drawn only while showsUserLocation has the layer
            // enabled.
            mMapView.getMap().setMyLocationData(locData);

            WritableMap event = Arguments.createMap();
            event.putDouble("latitude", location.getLatitude());
            event.putDouble("longitude", location.getLongitude());
            event.putString("target", String.valueOf(mRootView.getId()));
            // Sent for every fix, about once a second with the 1000 ms interval, whether or not
            // the map recenters.
            sendViewEvent(mReactCtx, "onMapViewDidUpdateUserLocation", event);  //用户位置更新事件

            //接收第一次缓存地理位置
            if (mAutoGetLocation) {
                mAutoGetLocation = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(mMapView.getMap().getMapStatus().zoom);
                mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }
    }

}
