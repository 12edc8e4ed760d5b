/*
 * Checks BerCookieManager against the platform CookieManager. Cookies set from maps with name,
 * value, origin and path are read back for that origin as one JSON map. Session cookies vanish
 * when session cookies are removed, and removeAllCookies leaves nothing to read.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.CookieManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BerCookieManagerTest {
    private static final String ORIGIN = "http://shop.example/";

    /**
     * Every cookie in the test shares ORIGIN and path "/", so getCookie for ORIGIN sees them all.
     */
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

        // an expiration keeps the cookie past the session (a restart drops session cookies)
        JavaOnlyMap kept = cookie("cart", "9");
        kept.putString("expiration", "Fri, 31 Dec 2100 23:59:59 GMT");
        cookies.setCookie(kept);
        CookieManager.getInstance().removeSessionCookies(null);
        cookies.getCookie(ORIGIN, cb);
        assertEquals("{\"cart\":\"9\"}", cb.last().toString());

        cookies.removeAllCookies();
        cookies.getCookie(ORIGIN, cb);
        // After clearing, the third getCookie answer is a call with no arguments at all, not an
        // empty map.
        assertEquals(0, cb.calls.get(2).length);
    }
}
