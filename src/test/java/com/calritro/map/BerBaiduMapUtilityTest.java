/*
 * Exercises BerBaiduMapUtility's location and search calls against Robolectric's location manager
 * and the geocoder that SDKInitializer hands out. Location events are read back from the
 * ReactNativeJS log. Search answers arrive through RecordingCallback, and its last value is
 * compared as JSON text. The geocoder is fed a fixed list of Address objects, and the expected
 * answers show how paging, radius filtering and sorting act on that list.
 */
package com.calritro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.calritro.react.RecordingCallback;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BerBaiduMapUtilityTest {
    private Activity activity;
    private BerBaiduMapUtility utility;
    private final RecordingCallback cb = new RecordingCallback();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The main looper is idled after initializing so anything queued runs before the utility
        // is built.
        SDKInitializer.initialize(activity);
        shadowOf(Looper.getMainLooper()).idle();
        utility = new BerBaiduMapUtility(new ReactApplicationContext(activity.getApplication()), activity);
    }

    /**
     * Builds a Shanghai address whose name is one letter and whose street line is that letter plus
     * 路1号. Only the latitude varies, so the distance from 31.23, 121.47 follows from it alone.
     */
    private static Address place(String name, double lat) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setAddressLine(0, name + "路1号");
        a.setAdminArea("上海市");
        a.setLocality("上海");
        a.setThoroughfare("南京东路");
        a.setLatitude(lat);
        a.setLongitude(121.47);
        return a;
    }

    /** The places' names in the last answer, in order. */
    private String names() {
        // Each match is either a one-letter name field, replaced by its letter, or any other
        // single character, replaced by nothing. For example, [{"name":"A",...},{"name":"C",...}]
        // becomes "AC", and longer names are dropped entirely.
        return cb.last().toString().replaceAll("\"name\":\"(\\w)\"|.", "$1");
    }

    @Test
    public void locatesUntilStopped() {
        // Clears older log entries so only events from this start and stop are compared.
        ShadowLog.clear();
        utility.startLocation(null, cb);
        assertEquals(true, cb.last());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        utility.stopLocation(null, cb);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // A fix after stopLocation must produce no event, so the log below holds just the start
        // and one update.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[emit willStartLocatingUser null, emit didUpdateUserLocation {\"latitude\":31.23,\"longitude\":121.47}]",
                ShadowLog.getLogsForTag("ReactNativeJS").stream().map(item -> item.msg).toList().toString());
    }

    @Test
    public void searchesAnswerFromThePlatformGeocoder() {
        // Near 31.23, 121.47: B is 7.8 km away, C 111 m, A at the point itself.
        shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(place("B", 31.30), place("C", 31.231), place("A", 31.23)));
        // Arguments 1 and 2 ask for page index 1 with two places per page. Of B, C, A in geocoder
        // order, page 1 holds only A. pageNum is the page count for 3 places, which is 2, and
        // currPoiNum echoes the page size.
        utility.poiSearchInCity("咖啡", "上海", 1, 2, null, cb);
        assertTrue(cb.last().toString(), cb.last().toString().startsWith("{\"errorCode\":0,\"totalPoiNum\":3,\"currPoiNum\":2,\"pageNum\":2,"
                + "\"pageIndex\":1,\"result\":[{\"uid\":null,\"name\":\"A\",\"address\":\"A路1号\",\"city\":\"上海\""));
        // The 1000 m radius drops B. The argument after it, set to 1, sorts by distance, giving A
        // at 0 m before C at 111 m.
        utility.poiSearchNearBy("咖啡", 31.23, 121.47, 1000, 1, 0, 10, null, cb);
        assertEquals("AC", names());
        // With 0 instead, the filtered places keep the geocoder's order, C before A.
        utility.poiSearchNearBy("咖啡", 31.23, 121.47, 1000, 0, 0, 10, null, cb);
        assertEquals("CA", names());
        // Province, city and street match the address fields place sets, while district and street
        // number come back null. poiInfo lists all three places in geocoder order.
        utility.reverseGeoCode(31.23, 121.47, null, cb);
        assertTrue(cb.last().toString().startsWith("{\"errorCode\":0,\"latitude\":31.23,\"longitude\":121.47,\"province\":\"上海市\","
                + "\"city\":\"上海\",\"district\":null,\"streetName\":\"南京东路\",\"streetNumber\":null,\"poiInfo\":[{"));
        assertEquals("BCA", names());
        utility.geoCode("上海", "B路1号", null, cb);
        assertEquals("{\"errorCode\":0,\"latitude\":31.3,\"longitude\":121.47,\"address\":\"B路1号\"}", cb.last().toString());

        // With no addresses, both calls answer errorCode 1, and the search still echoes its paging
        // arguments.
        shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Collections.<Address>emptyList());
        utility.poiSearchInCity("咖啡", "上海", 0, 10, null, cb);
        assertEquals("{\"errorCode\":1,\"totalPoiNum\":0,\"currPoiNum\":10,\"pageNum\":0,\"pageIndex\":0}", cb.last().toString());
        utility.geoCode("上海", "无", null, cb);
        assertEquals("{\"errorCode\":1,\"address\":null}", cb.last().toString());
    }
}
