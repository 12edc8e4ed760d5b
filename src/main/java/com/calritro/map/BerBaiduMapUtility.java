/*
 * Exposes Baidu location tracking, POI search and geocoding to React Native JavaScript. For
 * tracking, startLocation lazily builds one LocationClient, registers the shared
 * MyLocationListenner and starts periodic scans. Each fix reaches JS as a device event rather than
 * through the callback, and stopLocation unregisters that same listener and stops the client. For
 * searches, one PoiSearch and one GeoCoder are created lazily and reused. Each call replaces the
 * listener on the shared instance before sending its request, so a result goes to the callback of
 * whichever call last set the listener, after being turned into a WritableMap.
 */
package com.calritro.map;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class BerBaiduMapUtility extends ReactContextBaseJavaModule {

  private final static String TAG = LogUtil.makeLogTag(BerBaiduMapUtility.class);

  /**
   * Only used as the context for building the LocationClient.
   */
  private Activity mActivity;
  private ReactContext mReactCtx;
  /**
   * Passed as the varargs array, so the JS callback is called with no arguments at all; this
   * signals a missing result or position.
   */
  private Object[] emptyArgs = new Object[]{};

  public BerBaiduMapUtility(ReactApplicationContext reactContext, Activity mainActivity) {
    super(reactContext);
    this.mActivity = mainActivity;
    this.mReactCtx = reactContext;
  }

  @Override
  public String getName() {
    // JS looks the module up under this exact string.
    return "BerBaiduMapUtility";
  }

  /**
   * Events go out through the global device event emitter, so JS must subscribe by name; params is
   * null for events that carry no payload.
   */
  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         @Nullable WritableMap params) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  /**
   * Created on the first startLocation and kept, so later start and stop calls work on the same
   * client.
   */
  LocationClient mLocClient;
  /**
   * A single listener instance, so stopLocation's unregister removes exactly the object
   * startLocation registered.
   */
  public MyLocationListenner myListener = new MyLocationListenner();
  // 开始定位
  @ReactMethod
  public void startLocation(ReadableMap options, Callback callback) {
    if (mLocClient == null) {
      mLocClient = new LocationClient(mActivity);
    }
    mLocClient.registerLocationListener(myListener);
    LocationClientOption option = new LocationClientOption();
    option.setOpenGps(true);// 是否打开GPS
    option.setCoorType("bd09ll");// 设置返回值的坐标类型。
    // With a 1000 ms span the SDK keeps reporting, so didUpdateUserLocation fires about once a
    // second until stopLocation.
    option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
    mLocClient.setLocOption(option);
    mLocClient.start();

    // (boolean) true : succeeded, false: failed
    callback.invoke(true);
    sendEvent(mReactCtx, "willStartLocatingUser", null);
  }

  @ReactMethod
  public void getUserLocation(ReadableMap options, Callback callback) {
    // Always answers with no arguments; callers get positions only from the didUpdateUserLocation
    // event.
    callback.invoke(emptyArgs);
  }

  // 停止定位
  @ReactMethod
  public void stopLocation(ReadableMap options, Callback callback) {
    // Stopping before any start is treated as success, so JS can call stop unconditionally.
    if (mLocClient == null) {
      callback.invoke(true);
    } else {
      // Removing the listener ends delivery of location events to JS, and stopping ends the scans.
      mLocClient.unRegisterLocationListener(myListener);
      mLocClient.stop();
      callback.invoke(true);
    }
  }

  private int getPoiResultErrorNo(SearchResult.ERRORNO errorno) {
    // The code is the enum constant's position in SearchResult.ERRORNO, so it follows the SDK's
    // declaration order; the first constant maps to 0.
    return errorno.ordinal();
  }

  // 实现POI检索的回调函数
  private void onGetPoiResultCallBack(PoiResult result, Callback callback) {
    if (callback == null) {
      Log.e(TAG, "onGetPoiResultCallBack callback == null");
      return;
    }

    if (result == null) {
      callback.invoke(emptyArgs);
      return;
    }

    WritableMap map = Arguments.createMap();
    map.putInt("errorCode", getPoiResultErrorNo(result.error));
    map.putInt("totalPoiNum", result.getTotalPoiNum());
    // This is the page capacity reported by the SDK, not a count of the entries in the list below.
    map.putInt("currPoiNum", result.getCurrentPageCapacity());
    map.putInt("pageNum", result.getTotalPageNum());
    map.putInt("pageIndex", result.getCurrentPageNum());

    List<PoiInfo> lists = result.getAllPoi();
    // When the list is null or empty, the "result" key is left out entirely rather than sent as an
    // empty array, so JS must test for its presence.
    if (lists != null && lists.size() > 0) {
      WritableArray array = Arguments.createArray();
      for (PoiInfo poi : lists) {
        WritableMap rnMap = Arguments.createMap();
        rnMap.putString("uid", poi.uid);
        rnMap.putString("name", poi.name);
        rnMap.putString("address", poi.address);
        rnMap.putString("city", poi.city);

        rnMap.putString("phone", poi.phoneNum);
        rnMap.putString("postcode", poi.postCode);
        // The "epoitype" key is written only when the SDK gives a type, and the coordinates only
        // when a location exists, so either may be missing per entry.
        if (poi.type != null) {
          rnMap.putInt("epoitype", poi.type.getInt());
        }
        if (poi.location != null) {
          rnMap.putDouble("latitude", poi.location.latitude);
          rnMap.putDouble("longitude", poi.location.longitude);
        }
        array.pushMap(rnMap);
      }
      map.putArray("result", array);
    }
    callback.invoke(map);
  }

  /**
   * One search object is shared by poiSearchInCity and poiSearchNearBy.
   */
  private PoiSearch mPoiSearch = null;

  @ReactMethod
  public void poiSearchInCity(String keyWord, String city, int pageNum, int pageCapacity,
                              ReadableMap options, final Callback callback) {
    if (mPoiSearch == null) {
      mPoiSearch = PoiSearch.newInstance();
    }

    // The listener captures this call's callback and replaces the one set by any earlier search
    // call.
    mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
      public void onGetPoiResult(PoiResult result) {
        //获取POI检索结果
        onGetPoiResultCallBack(result, callback);
      }

      @Override
      public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        //获取place详情页检索结果
      }

      @Override
      public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

      }
    });
    // The request is asynchronous; the method returns at once and the callback fires later from
    // onGetPoiResult.
    mPoiSearch.searchInCity((new PoiCitySearchOption())
        .city(city)
        .keyword(keyWord)
        .pageNum(pageNum)
        .pageCapacity(pageCapacity));
  }


  @ReactMethod
  public void poiSearchNearBy(String keyWord, double latitude, double longitude, int radius,
                              int sortType, int pageNum, int pageCapacity,
                              ReadableMap options, final Callback callback) {
    if (mPoiSearch == null) {
      mPoiSearch = PoiSearch.newInstance();
    }

    LatLng center = new LatLng(latitude, longitude);
    // keyWord must be non-null, since toString is called on it.
    PoiNearbySearchOption nearbyOption = new PoiNearbySearchOption()
        .keyword(keyWord.toString())
        .location(center)
        .radius(radius)
        .pageNum(pageNum)
        .pageCapacity(pageCapacity);

    // Only 0 (comprehensive) and 1 (nearest first) set an order; any other value, for example 2,
    // leaves the SDK's default sort.
    if (sortType == 0) {
      nearbyOption = nearbyOption.sortType(PoiSortType.comprehensive);
    } else if (sortType == 1) {
      nearbyOption = nearbyOption.sortType(PoiSortType.distance_from_near_to_far);
    }

    mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
      public void onGetPoiResult(PoiResult result) {
        //获取POI检索结果
        onGetPoiResultCallBack(result, callback);
      }

      @Override
      public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        //获取place详情页检索结果
      }

      @Override
      public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

      }
    });
    mPoiSearch.searchNearby(nearbyOption);
  }

  /**
   * Shared by reverseGeoCode and geoCode; each call installs a listener that handles only its own
   * result type.
   */
  private GeoCoder mSearch = null;  // 搜索模块，也可去掉地图模块独立使用

  @ReactMethod
  public void reverseGeoCode(double latitude, double longitude, ReadableMap options,
                             final Callback callback) {
    if (mSearch == null) {
      mSearch = GeoCoder.newInstance();
    }
    mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
      public void onGetGeoCodeResult(GeoCodeResult result) {
        // do nothing
      }

      // Shares its null handling and POI entry layout with onGetPoiResultCallBack, but the list
      // goes under "poiInfo" and address parts are added. Coordinates and address keys appear only
      // when the SDK supplies those objects.
      public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (callback == null) {
          Log.e(TAG, "reverseGeoCode callback == null");
          return;
        }

        if (result == null) {
          callback.invoke(emptyArgs);
          return;
        }

        WritableMap map = Arguments.createMap();
        map.putInt("errorCode", getPoiResultErrorNo(result.error));
        if (result.getLocation() != null) {
          map.putDouble("latitude", result.getLocation().latitude);
          map.putDouble("longitude", result.getLocation().longitude);
        }
        if (result.getAddressDetail() != null) {
          map.putString("province", result.getAddressDetail().province);
          map.putString("city", result.getAddressDetail().city);
          map.putString("district", result.getAddressDetail().district);
          // The key name differs from the SDK field: "street" is sent as "streetName".
          map.putString("streetName", result.getAddressDetail().street);
          map.putString("streetNumber", result.getAddressDetail().streetNumber);
        }
        List<PoiInfo> lists = result.getPoiList();
        if (lists != null && lists.size() > 0) {
          WritableArray array = Arguments.createArray();
          for (PoiInfo poi : lists) {
            WritableMap rnMap = Arguments.createMap();
            rnMap.putString("uid", poi.uid);
            rnMap.putString("name", poi.name);
            rnMap.putString("address", poi.address);
            rnMap.putString("city", poi.city);

            rnMap.putString("phone", poi.phoneNum);
            rnMap.putString("postcode", poi.postCode);
            if (poi.type != null) {
              rnMap.putInt("epoitype", poi.type.getInt());
            }
            if (poi.location != null) {
              rnMap.putDouble("latitude", poi.location.latitude);
              rnMap.putDouble("longitude", poi.location.longitude);
            }
            array.pushMap(rnMap);
          }
          map.putArray("poiInfo", array);
        }
        callback.invoke(map);
      }
    });

    // Coordinates are handed to the SDK unchanged; no range check is made here.
    LatLng ptCenter = new LatLng(latitude, longitude);
    // 反Geo搜索
    mSearch.reverseGeoCode(new ReverseGeoCodeOption()
        .location(ptCenter));
  }

  @ReactMethod
  public void geoCode(String city, String address, ReadableMap options, final Callback callback) {
    if (mSearch == null) {
      mSearch = GeoCoder.newInstance();
    }
    mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
      public void onGetGeoCodeResult(GeoCodeResult result) {
        if (callback == null) {
          Log.e(TAG, "onGetGeoCodeResult callback == null");
          return;
        }

        if (result == null) {
          callback.invoke(emptyArgs);
          return;
        }

        WritableMap map = Arguments.createMap();
        // Reuses the ordinal mapping, so geocode and POI error codes share one numbering.
        map.putInt("errorCode", getPoiResultErrorNo(result.error));
        if (result.getLocation() != null) {
          map.putDouble("latitude", result.getLocation().latitude);
          map.putDouble("longitude", result.getLocation().longitude);
        }
        // Written even when null; the key is then present with a null value, unlike the coordinate
        // keys, which are skipped.
        map.putString("address", result.getAddress());
        callback.invoke(map);
      }

      public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // do nothing
      }
    });

    // Geo搜索
    mSearch.geocode(new GeoCodeOption()
        .city(city)
        .address(address));
  }

  /**
   * 定位SDK监听函数
   */
  public class MyLocationListenner implements BDLocationListener {

    /**
     * Called by the SDK on each scan once registered by startLocation.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
      // A null location is the only failure case reported here; a non-null fix is forwarded with
      // just latitude and longitude, which are bd09ll coordinates as set in startLocation.
      if (location == null) {
        // 定位失败
        sendEvent(mReactCtx, "didFailToLocateUser", null);
      } else {
        Log.i(TAG, "onReceiveLocation getLatitude=" + location.getLatitude()
            +",getLongitude="+location.getLongitude());
        // 定位成功
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        sendEvent(mReactCtx, "didUpdateUserLocation", map);
      }
    }
  }
}
