// Stand-in for React Native 0.32's LifecycleState: see README.
package com.facebook.react;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED,
}
