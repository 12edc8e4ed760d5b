/*
 * Writes crash reports as UTF-8 text into a crash directory, either on external storage or in the
 * app's files directory, and hands the upload code one waiting file at a time. Candidates are
 * crash-prefixed files from both crash directories, or .log files in the external Log directory
 * other than BerLog's current one; the smallest name wins. Upload fields are read back from a
 * file's leading key:value lines. They are limited to CrashHandler's header keys, plus BerLog's
 * creation date key for runtime logs. One instance is shared per application context.
 */
package com.calritro.crash;

import android.content.Context;
import android.util.Log;

import com.calritro.react.BerLog;
import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash files (<sd>/<package>/crash/ or <files>/crash/, named "crash-...") and BerLog's runtime
 * logs (<sd>/<package>/Log/*.log) waiting for upload, oldest first.
 */
public class LogFileStorage {
    private static final String TAG = LogUtil.makeLogTag(LogFileStorage.class);
    private static final String CRASH_DIR = "crash";
    private static final String CRASH_PREFIX = "crash-";

    /** The header keys sent with a crash file: CrashHandler's *_KEY constants. */
    private static final List<String> CRASH_KEYS = Arrays.asList(CrashHandler.PLATFORM_KEY,
            CrashHandler.PHONEMODEL_KEY, CrashHandler.PHONEVERSION_KEY, CrashHandler.OPERATOR_KEY,
            CrashHandler.NETWORK_KEY, CrashHandler.INSTALLDATE_KEY, CrashHandler.CRASHDATE_KEY,
            CrashHandler.APPVERSION_KEY, CrashHandler.JSVERSION_KEY, CrashHandler.USERID_KEY,
            CrashHandler.MD5_KEY, CrashHandler.PACKAGENAME_KEY, CrashHandler.APPNAME_KEY);

    private static LogFileStorage sInstance;

    private final Context mContext;

    private LogFileStorage(Context context) {
        mContext = context;
    }

    public static synchronized LogFileStorage getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilding whenever the application context differs means the instance only ever holds
        // the current application context.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new LogFileStorage(app);
        }
        return sInstance;
    }

    private File sdCrashDir() {
        return new File(InnerTools.GetSDCardPath(mContext) + "/" + mContext.getPackageName() + "/" + CRASH_DIR);
    }

    private File internalCrashDir() {
        return new File(mContext.getFilesDir(), CRASH_DIR);
    }

    public boolean saveLogFile2SDcard(String content, boolean append, String fileName) {
        return save(new File(sdCrashDir(), fileName), content, append);
    }

    public boolean saveLogFile2Internal(String content, String fileName) {
        return save(new File(internalCrashDir(), fileName), content, false);
    }

    private static boolean save(File file, String content, boolean append) {
        // When the directory cannot be created, opening the stream below throws and the save
        // returns false.
        file.getParentFile().mkdirs();
        try {
            // With append false, an existing file of the same name is truncated, so
            // saveLogFile2Internal always overwrites.
            OutputStream out = new FileOutputStream(file, append);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "save " + file + " failed", e);
            return false;
        }
    }

    /** @return the oldest crash file waiting for upload, or null */
    public File getUploadCrashLogFile() {
        List<File> files = new ArrayList<>();
        for (File dir : new File[]{sdCrashDir(), internalCrashDir()}) {
            File[] list = dir.listFiles();
            // listFiles gives null for a directory that does not exist, and the loop treats that
            // as empty.
            for (int i = 0; list != null && i < list.length; i++) {
                if (list[i].isFile() && list[i].getName().startsWith(CRASH_PREFIX)) {
                    files.add(list[i]);
                }
            }
        }
        return oldest(files);
    }

    /** @return the oldest runtime log waiting for upload (never the one BerLog writes), or null */
    public File getUploadLogFile() {
        List<File> files = new ArrayList<>();
        File[] list = new File(InnerTools.GetSDCardPath(mContext) + "/" + mContext.getPackageName() + "/Log").listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            String name = list[i].getName();
            if (list[i].isFile() && name.endsWith(".log") && !name.equals(BerLog.CURRENT_LOG_FILENAME)) {
                files.add(list[i]);
            }
        }
        return oldest(files);
    }

    private static File oldest(List<File> files) {
        File first = null;
        for (File f : files) {
            // Names compare as strings, so among crash-<date-time-millis>.log names the smallest
            // is the earliest. On equal names the first one found is kept, which for crash files
            // is the external-storage copy.
            if (first == null || f.getName().compareTo(first.getName()) < 0) {
                first = f;
            }
        }
        return first;
    }

    public boolean deleteUploadFile(File file) {
        return file.delete();
    }

    public static Map<String, String> getHttpParameters(File crashFile) {
        return headerFields(crashFile, CRASH_KEYS);
    }

    public static Map<String, String> getRuntimeLogHttpParameters(File logFile) {
        // CRASH_KEYS comes from Arrays.asList and is fixed-size, so the extra key is added to a
        // copy. Adding to CRASH_KEYS itself would throw UnsupportedOperationException.
        List<String> keys = new ArrayList<>(CRASH_KEYS);
        keys.add(BerLog.LOG_CREATE_DATE);
        return headerFields(logFile, keys);
    }

    /** The given keys' values from the file's leading "key:value" lines. */
    private static Map<String, String> headerFields(File file, List<String> keys) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    // Reading stops at the first line whose text before the first colon is not
                    // only letters, digits or underscores. That covers a line without a colon, one
                    // starting with a colon, or a stack trace line such as
                    // "java.lang.IllegalStateException: x", where the dots end the header.
                    if (colon <= 0 || !line.substring(0, colon).matches("\\w+")) {
                        break;
                    }
                    String key = line.substring(0, colon);
                    // Only listed keys are kept, and the first occurrence wins. The value is
                    // everything after the first colon, so "abc:x:y" gives key "abc" and value
                    // "x:y".
                    if (keys.contains(key) && !fields.containsKey(key)) {
                        fields.put(key, line.substring(colon + 1));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // On a read failure the fields read so far, possibly none, are returned rather than an
            // exception.
            Log.e(TAG, "read " + file + " failed", e);
        }
        return fields;
    }
}
