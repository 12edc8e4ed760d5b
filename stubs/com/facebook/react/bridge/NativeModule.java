// Stand-in for React Native 0.32's NativeModule: see README.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
