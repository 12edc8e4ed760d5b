// Stand-in for React Native's JavaOnlyMap: a bridge map backed by a LinkedHashMap; see README.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

// Numbers are kept as Double, as they cross the bridge.
public class JavaOnlyMap implements WritableMap {
    /**
     * Insertion order is kept, so toString lists keys as they were put; React Native's uses a
     * HashMap.
     */
    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mBackingMap.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) mBackingMap.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) mBackingMap.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) mBackingMap.get(name);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        // React Native's stores the Integer as given.
        mBackingMap.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        mBackingMap.put(key, value);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            json.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return json;
    }

    static Object toJSONValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof JavaOnlyMap) {
            return ((JavaOnlyMap) value).toJSON();
        } else if (value instanceof JavaOnlyArray) {
            return ((JavaOnlyArray) value).toJSON();
        }
        return value;
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    @Override
    public String toString() {
        try {
            // JSON text with nested maps and arrays expanded; React Native's gives the backing
            // map's toString.
            return toJSON().toString();
        } catch (JSONException e) {
            return mBackingMap.toString();
        }
    }
}
