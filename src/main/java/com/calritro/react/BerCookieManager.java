/*
 * Gives React Native JavaScript, as module "BerCookieManager", access to the WebView cookie store.
 * JS can set one cookie for a URL, read a URL's cookies as a name-to-value map, and clear every
 * cookie. The constructor creates the CookieSyncManager instance from the given activity, which
 * must happen before setCookie or removeAllCookies calls its getInstance to sync.
 */
package com.calritro.react;

import android.app.Activity;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class BerCookieManager extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "BerCookieManager";
    private static final String OPTIONS_NAME = "name";
    private static final String OPTIONS_VALUE = "value";
    private static final String OPTIONS_DOMAIN = "domain";
    private static final String OPTIONS_ORIGIN = "origin";
    private static final String OPTIONS_PATH = "path";
    private static final String OPTIONS_EXPIRATION = "expiration";

    public BerCookieManager(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);

        CookieSyncManager.createInstance(activity);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void setCookie(ReadableMap data) {
        String name = null;
        String value = null;
        String domain = null;
        String origin = null;
        String path = null;
        String expiration = null;

        if(data.hasKey(OPTIONS_NAME)) {
            name = data.getString(OPTIONS_NAME);
        }

        if(data.hasKey(OPTIONS_VALUE)) {
            value = data.getString(OPTIONS_VALUE);
        }

        if(data.hasKey(OPTIONS_DOMAIN)) {
            domain = data.getString(OPTIONS_DOMAIN);
        }

        if(data.hasKey(OPTIONS_ORIGIN)) {
            origin = data.getString(OPTIONS_ORIGIN);
        }

        if(data.hasKey(OPTIONS_PATH)) {
            path = data.getString(OPTIONS_PATH);
        }

        if(data.hasKey(OPTIONS_EXPIRATION)) {
            expiration = data.getString(OPTIONS_EXPIRATION);
        }

        // origin is the URL the cookie is stored for. An attribute missing from data is left out.
        CookieManager.getInstance().setCookie(origin, name + "=" + value + (path != null ? ";path=" + path : "")
                + (expiration != null ? ";Expires=" + expiration : "") + (domain != null ? ";domain=" + domain : ""));
        CookieSyncManager.getInstance().sync();
    }

    @ReactMethod
    public void getCookie(String origin, Callback callback) {
        String cookie = CookieManager.getInstance().getCookie(origin);
        // Each "name=value" pair becomes a map key; pairs without '=' or with more than one are
        // skipped, and each pair is trimmed of the space that follows ';'. A null or
        // one-character string invokes the callback with no arguments.
        if(cookie!=null && cookie.length()>1) {
            String[] list = cookie.split(";");
            WritableMap rsp = Arguments.createMap();
            for (int i = 0; i < list.length; i++) {
                // Example: "a=1; b=x=y" gives {a: "1"}, because "b=x=y" splits into three parts
                // and is skipped.
                String[] value = list[i].trim().split("=");
                if (value.length == 2) {
                    rsp.putString(value[0], value[1]);
                }
            }
            callback.invoke(rsp);
        }else{
            callback.invoke();
        }
    }

    @ReactMethod
    public void removeAllCookies() {
        // The callback form runs on API 22 and above and syncs once removal has finished; older
        // releases use the synchronous removeAllCookie and then sync.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    CookieSyncManager.getInstance().sync();
                }
            });
        } else {
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }
}
