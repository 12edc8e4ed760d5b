// Stand-in for React Native 0.32's DevSupportManager: dev support is never on here; see README.
package com.facebook.react.devsupport;

public interface DevSupportManager {
    boolean getDevSupportEnabled();

    void handleReloadJS();
}
