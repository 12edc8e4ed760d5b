// Stand-in for React Native 0.32's LifecycleEventListener: see README.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
