// Stand-in for React Native 0.32's WritableArray: see README.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(WritableMap map);
}
