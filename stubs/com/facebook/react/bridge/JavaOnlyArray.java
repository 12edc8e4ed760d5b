// Stand-in for React Native's JavaOnlyArray: a bridge array backed by an ArrayList; see README.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBackingList = new ArrayList<>();

    // An array as it arrives from JS (command arguments, lists): numbers become Double.
    public static JavaOnlyArray of(Object... values) {
        // React Native's of keeps each value as given, numbers included.
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : values) {
            array.mBackingList.add(value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
        }
        return array;
    }

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) mBackingList.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) mBackingList.get(index)).doubleValue();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mBackingList.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return JavaOnlyMap.typeOf(mBackingList.get(index));
    }

    @Override
    public void pushMap(WritableMap map) {
        mBackingList.add(map);
    }

    JSONArray toJSON() throws JSONException {
        JSONArray json = new JSONArray();
        for (Object value : mBackingList) {
            json.put(JavaOnlyMap.toJSONValue(value));
        }
        return json;
    }

    @Override
    public String toString() {
        // JSON text here, where React Native's gives the backing list's toString.
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return mBackingList.toString();
        }
    }
}
