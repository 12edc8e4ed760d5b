/*
 * Registers a React Native module that JS finds under the name from getName; its constants give JS
 * the JS code version that ReactNativeAutoUpdater reports for this app context.
 */
package com.calritro.react.autoupdater;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives JS the version of the JS bundle in use (constant jsCodeVersion).
 */
public class ReactNativeAutoUpdaterModule extends ReactContextBaseJavaModule {

    public ReactNativeAutoUpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactNativeAutoUpdater";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // The version is looked up each time getConstants runs; JS reads it as jsCodeVersion on
        // this module.
        constants.put("jsCodeVersion", ReactNativeAutoUpdater.getCurrentJSVersion(getReactApplicationContext()));
        return constants;
    }
}
