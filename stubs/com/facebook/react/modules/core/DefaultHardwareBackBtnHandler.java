// Stand-in for React Native 0.32's DefaultHardwareBackBtnHandler: see README.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
