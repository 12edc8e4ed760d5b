// Stand-in for React Native 0.32's JavaScriptModule: see README.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
