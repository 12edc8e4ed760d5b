// Stand-in for React Native 0.32's Callback: see README.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
