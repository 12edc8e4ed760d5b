package com.calritro.crash;

import android.content.Context;

/**
 * Crash and log collection: init installs the crash handler, upload sends the waiting crash
 * files to the crash URL and then the runtime logs to the log URL.
 */
public class LogCollector {

    private static Context sContext;
    private static String sCrashUrl;
    private static String sLogUrl;

    public static void init(Context context, String crashUrl, String logUrl) {
        sContext = context.getApplicationContext();
        sCrashUrl = crashUrl;
        sLogUrl = logUrl;
        // once a process: a second handler would pass each crash on to itself
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            CrashHandler.getInstance(sContext).init();
        }
        // the first start's time goes into every crash file header (installDate)
        LogCollectorUtility.getFirstStartTime(sContext);
    }

    /**
     * @param wifiOnly upload only while Wi-Fi is connected
     */
    public static void upload(boolean wifiOnly) {
        if (sContext == null || (wifiOnly && !LogCollectorUtility.isWifiConnected(sContext))) {
            return;
        }
        UploadLogManager.getInstance(sContext).uploadLogFile(sCrashUrl, sLogUrl);
    }
}
