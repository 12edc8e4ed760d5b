// Stand-in for Fresco fbcore's FLog (a React Native 0.32 dependency): hands on to android.util.Log; see README.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
