/*
 * Reads package, device, network and storage facts for crash and log headers, asking the platform
 * afresh on each call. The first-start time is the only value it stores: the first call to
 * getFirstStartTime writes it to private preferences, and every later call returns it unchanged.
 * getCurrentTime formats one moment twice, so a crash's date and its file name match.
 */
package com.calritro.crash;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calritro.react.BerStorage;
import com.calritro.tools.InnerTools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device and app facts for the crash and log file headers.
 */
public class LogCollectorUtility {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PREFS = "LogCollector";
    private static final String FIRST_START_KEY = "firstStartTime";
    /** The BerStorage key under which JS keeps the logged-in user's id. */
    private static final String USER_ID_KEY = "userId";

    /**
     * When the package lookup fails, an empty PackageInfo is returned instead of an exception.
     * getVerName then gives null, getVerCode gives "0" and getFirstInstallTime formats time zero
     * of the epoch.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static String getVerName(Context context) {
        return packageInfo(context).versionName;
    }

    public static String getVerCode(Context context) {
        return String.valueOf(packageInfo(context).versionCode);
    }

    /** The device id: Android's ANDROID_ID. */
    public static String getMid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getFirstInstallTime(Context context) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(packageInfo(context).firstInstallTime));
    }

    /** The time of the app's first start, recorded by the first call (LogCollector.init). */
    public static String getFirstStartTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String time = prefs.getString(FIRST_START_KEY, null);
        // Only the first call finds no value. commit writes it synchronously, so the stored time
        // is fixed before the method returns and every later call returns it.
        if (time == null) {
            time = new SimpleDateFormat(TIME_FORMAT).format(new Date());
            prefs.edit().putString(FIRST_START_KEY, time).commit();
        }
        return time;
    }

    /** "WIFI", "MOBILE" ... as Android names the active network, or "none". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is known but not connected, such as one still connecting, also yields
        // "none".
        return info == null || !info.isConnected() ? "none" : info.getTypeName();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getSimOperatorInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "" when the device has no telephony service.
        return tm == null ? "" : tm.getSimOperatorName();
    }

    public static String getCalritroUserId(Context context) {
        // Reads the preferences file named by BerStorage.STORAGE_KEY and gives "" when no user id
        // has been stored.
        return context.getSharedPreferences(BerStorage.STORAGE_KEY, Context.MODE_PRIVATE)
                .getString(USER_ID_KEY, "");
    }

    public static String getMD5Str(String str) {
        return InnerTools.getMD5(str);
    }

    /** Whether crash files may be written to external storage. */
    public static boolean hasPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Fills the crash's date (crashDate) and its file name stem (crash-<stem>) from one moment. */
    public static void getCurrentTime(CrashHandler.CrashTime crashTime) {
        Date now = new Date();
        crashTime.mTime = new SimpleDateFormat(TIME_FORMAT).format(now);
        // The fixed-width date, time and millisecond pattern keeps two crashes in the same second
        // apart. It also makes the names sort by time as plain strings, which LogFileStorage
        // relies on when it picks the oldest file. A new formatter per call means none is shared
        // between threads.
        crashTime.mFileName = new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS").format(now) + ".log";
    }

    public static boolean isSDcardExist() {
        // Only MEDIA_MOUNTED counts, so a card mounted read-only is treated as absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
