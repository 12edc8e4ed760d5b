/*
 * Lets JavaScript store and read strings and ints by key through callbacks. Writes use commit, so
 * each callback gets the boolean success of a synchronous write.
 */
package com.calritro.react;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Keeps strings and ints in the private SharedPreferences file "BerStorage_data".
 */
public class BerStorage extends ReactContextBaseJavaModule {
    public static final String STORAGE_KEY = "BerStorage_data";
    /**
     * Opened once in the constructor and used for every read and write.
     */
    private SharedPreferences mKeyValueStorage;

    public BerStorage(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mKeyValueStorage = this.getReactApplicationContext().getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "BerStorage";
    }

    @ReactMethod
    public void putString(String key, String value, Callback callback){
        // A null or empty key answers false and writes nothing; putInt has no such check.
        if (TextUtils.isEmpty( key)){
            callback.invoke(false);
        }else{
            boolean res = this.mKeyValueStorage.edit().putString(key, value).commit();
            callback.invoke(res);
        }
    }

    @ReactMethod
    public void putInt(String key, int value, Callback callback){
        boolean res = this.mKeyValueStorage.edit().putInt(key, value).commit();
        callback.invoke(res);
    }

    @ReactMethod
    public void getString(String key,String defaultValue, Callback callback){
        // An absent key gives defaultValue, while a key holding another type makes
        // SharedPreferences throw ClassCastException instead of calling back.
        callback.invoke(this.mKeyValueStorage.getString(key,defaultValue));
    }

    @ReactMethod
    public void getInt(String key,int defaultValue, Callback callback){
        callback.invoke(this.mKeyValueStorage.getInt(key,defaultValue));
    }
}
