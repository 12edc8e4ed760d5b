package com.calritro.react;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BerCookieManagerTest {
    private static final String ORIGIN = "http://shop.example/";

    private static JavaOnlyMap cookie(String name, String value) {
        JavaOnlyMap data = new JavaOnlyMap();
        data.putString("name", name);
        data.putString("value", value);
        data.putString("origin", ORIGIN);
        data.putString("path", "/");
        return data;
    }

    @Test
    public void cookiesAreSetReadBackAsAMapAndCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BerCookieManager cookies = new BerCookieManager(new ReactApplicationContext(activity.getApplication()), activity);
        RecordingCallback cb = new RecordingCallback();
        cookies.setCookie(cookie("sid", "abc"));
        cookies.setCookie(cookie("token", "a=b"));
        cookies.setCookie(cookie("lang", "zh"));
        cookies.getCookie(ORIGIN, cb);
        // a pair with two '=' is left out; the space after ';' is not part of a name
        assertEquals("{\"sid\":\"abc\",\"lang\":\"zh\"}", cb.last().toString());

        cookies.removeAllCookies();
        cookies.getCookie(ORIGIN, cb);
        assertEquals(0, cb.calls.get(1).length);
    }
}
