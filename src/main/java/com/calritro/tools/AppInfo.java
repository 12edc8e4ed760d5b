package com.calritro.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the installed APK.
 */
public class AppInfo {

    /**
     * @return true for a debuggable (debug) build
     */
    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
