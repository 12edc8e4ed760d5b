package com.calritro.react;

import android.app.Activity;
import android.util.Log;

import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Native module "BerTIM": its name stands for the Tencent IM (TIM) SDK, which this project does not
 * have. initTIM, called by MainActivity.onCreate, would start that SDK for the host activity; here
 * it logs the start. Its JS methods are not in this code.
 */
public class BerTIM extends ReactContextBaseJavaModule {
    private static final String TAG = LogUtil.makeLogTag(BerTIM.class);

    public BerTIM(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BerTIM";
    }

    public static void initTIM(Activity activity) {
        Log.i(TAG, "initTIM " + activity.getClass().getName());
    }
}
