package com.calritro.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Native module "KeyboardTool": by its name it shows or hides the soft keyboard of the host
 * activity for JS. Its JS methods are not in this code, so it only names itself.
 */
public class KeyboardTool extends ReactContextBaseJavaModule {
    public KeyboardTool(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "KeyboardTool";
    }
}
