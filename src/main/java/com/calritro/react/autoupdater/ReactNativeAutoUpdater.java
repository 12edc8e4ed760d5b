package com.calritro.react.autoupdater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.calritro.react.HttpCallbackListener;
import com.calritro.react.HttpUtil;
import com.calritro.tinyshop.ForceUpdateActivity;
import com.facebook.react.common.JavascriptException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Keeps the JS bundle up to date. The shipped bundle (asset) and its metadata asset are used until
 * a newer bundle of the allowed update type has been downloaded from the URL that the update
 * metadata names; that bundle is used from the next start on. Metadata fields read: version, url
 * (JS bundle), androidAppVersion, androidAppUrl, updateNotify (Base64) and forceUpdate.
 */
public class ReactNativeAutoUpdater {

    private static final String TAG = "ReactNativeAutoUpdater";
    private static final String KEY_ASSET_VERSION = "assetVersion";
    private static final String KEY_JS_VERSION = "jsVersion";
    private static final String KEY_JS_PATH = "jsPath";
    private static final String KEY_BAD_VERSION = "badVersion";

    /** How often the metadata is fetched: every start. */
    public enum ReactNativeAutoUpdaterFrequency {
        EACH_TIME
    }

    /** The largest part of the version that a downloaded JS bundle may change. */
    public enum ReactNativeAutoUpdaterUpdateType {
        MAJOR, MINOR, PATCH
    }

    /** Implemented by the parent activity. */
    public interface Interface {
        void updateFinished();

        void updateAppTip(JSONObject metadata);
    }

    private static ReactNativeAutoUpdater instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String updateMetadataUrl;
    private String hostname;
    private ReactNativeAutoUpdaterUpdateType updateType = ReactNativeAutoUpdaterUpdateType.PATCH;
    private boolean showProgress = true;
    private Activity activity;

    private ReactNativeAutoUpdater(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static synchronized ReactNativeAutoUpdater getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ReactNativeAutoUpdater(app);
        }
        return instance;
    }

    public ReactNativeAutoUpdater setUpdateMetadataUrl(String url) {
        updateMetadataUrl = url;
        return this;
    }

    /** Takes the version of the shipped JS bundle from the metadata asset. */
    public ReactNativeAutoUpdater setMetadataAssetName(String metadataAssetName) {
        try {
            JSONObject metadata = readJson(context.getAssets().open(metadataAssetName));
            prefs.edit().putString(KEY_ASSET_VERSION, metadata.getString("version")).apply();
        } catch (Exception e) {
            Log.e(TAG, "metadata asset " + metadataAssetName + " unreadable", e);
        }
        return this;
    }

    public ReactNativeAutoUpdater setUpdateFrequency(ReactNativeAutoUpdaterFrequency frequency) {
        return this;
    }

    public ReactNativeAutoUpdater setUpdateTypesToDownload(ReactNativeAutoUpdaterUpdateType updateType) {
        this.updateType = updateType;
        return this;
    }

    /** Host that relative JS bundle URLs of the metadata are resolved against. */
    public ReactNativeAutoUpdater setHostnameForRelativeDownloadURLs(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public ReactNativeAutoUpdater showProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public ReactNativeAutoUpdater setParentActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * @return the downloaded JS bundle's path, or null to use the shipped one
     */
    public String getLatestJSCodeLocation() {
        String path = prefs.getString(KEY_JS_PATH, null);
        if (path == null || !new File(path).exists()
                || !isNewer(prefs.getString(KEY_JS_VERSION, ""), prefs.getString(KEY_ASSET_VERSION, ""),
                ReactNativeAutoUpdaterUpdateType.MAJOR)) {
            return null;
        }
        return path;
    }

    /** The version of the JS bundle in use. */
    public static String getCurrentJSVersion(Context context) {
        ReactNativeAutoUpdater updater = getInstance(context);
        String key = updater.getLatestJSCodeLocation() != null ? KEY_JS_VERSION : KEY_ASSET_VERSION;
        return updater.prefs.getString(key, "");
    }

    /** Called on a crash: one that a downloaded JS bundle caused goes back to the shipped bundle. */
    public static void checkExceptionCause(Context context, Throwable ex) {
        ReactNativeAutoUpdater updater = getInstance(context);
        String path = updater.getLatestJSCodeLocation();
        for (Throwable t = ex; t != null && path != null; t = t.getCause()) {
            if (t instanceof JavascriptException) {
                Log.w(TAG, "JS bundle " + path + " crashed: back to the shipped one");
                new File(path).delete();
                updater.prefs.edit().putString(KEY_BAD_VERSION, updater.prefs.getString(KEY_JS_VERSION, ""))
                        .remove(KEY_JS_PATH).remove(KEY_JS_VERSION).commit();
                return;
            }
        }
    }

    /**
     * Fetches the update metadata (each start). A newer app version is offered
     * through the parent activity's updateAppTip, or, when the metadata asks for it, forced on the
     * user by ForceUpdateActivity; otherwise the JS update goes on at once.
     */
    public void checkForUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject metadata;
                try {
                    File file = new File(context.getCacheDir(), "update_metadata.json");
                    HttpUtil.download(updateMetadataUrl, file, null);
                    metadata = readJson(new FileInputStream(file));
                } catch (Exception e) {
                    Log.w(TAG, "no update metadata from " + updateMetadataUrl, e);
                    finished();
                    return;
                }
                String installed = "";
                try {
                    installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    Log.e(TAG, "no versionName", e);
                }
                if (!isNewer(metadata.optString("androidAppVersion"), installed, ReactNativeAutoUpdaterUpdateType.MAJOR)) {
                    continueUpdateJs(metadata);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateApp(metadata);
                    }
                });
            }
        }).start();
    }

    private void updateApp(JSONObject metadata) {
        if (metadata.optBoolean("forceUpdate")) {
            Intent it = new Intent(context, ForceUpdateActivity.class);
            it.putExtra("updateNotify", new String(Base64.decode(metadata.optString("updateNotify"), Base64.DEFAULT)));
            it.putExtra("androidAppVersion", metadata.optString("androidAppVersion"));
            it.putExtra("androidAppUrl", metadata.optString("androidAppUrl"));
            if (activity != null) {
                activity.startActivity(it);
            } else {
                context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (activity instanceof Interface) {
            ((Interface) activity).updateAppTip(metadata);
        } else {
            continueUpdateJs(metadata);
        }
    }

    /**
     * Downloads the metadata's JS bundle when its version is newer than the one in use by the
     * allowed update type. It is used from the next start on.
     */
    public void continueUpdateJs(JSONObject metadata) {
        final String version = metadata.optString("version");
        if (!isNewer(version, getCurrentJSVersion(context), updateType)
                || version.equals(prefs.getString(KEY_BAD_VERSION, null))) {
            finished();
            return;
        }
        String url;
        try {
            url = new URL(new URL(hostname != null ? hostname : updateMetadataUrl), metadata.getString("url")).toString();
        } catch (Exception e) {
            Log.w(TAG, "bad JS bundle url in " + metadata, e);
            finished();
            return;
        }
        toast("正在下载更新");
        HttpUtil.HttpDownLoadFile(url, new File(context.getFilesDir(), "main.android.jsbundle"), new HttpCallbackListener() {
            @Override
            public void onFinish(String path) {
                prefs.edit().putString(KEY_JS_VERSION, version).putString(KEY_JS_PATH, path).commit();
                toast("更新已下载，下次启动时生效");
                finished();
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "JS bundle download failed", e);
                finished();
            }
        });
    }

    private void toast(final String text) {
        if (showProgress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void finished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof Interface) {
                    ((Interface) activity).updateFinished();
                }
            }
        });
    }

    /**
     * Whether version a is newer than b and differs from it from the part that type names on
     * (PATCH: only the last part of major.minor.patch).
     */
    static boolean isNewer(String a, String b, ReactNativeAutoUpdaterUpdateType type) {
        int[] x = parse(a), y = parse(b);
        for (int i = 0; x != null && y != null && i < 3; i++) {
            if (x[i] != y[i]) {
                return x[i] > y[i] && i >= type.ordinal();
            }
        }
        return false;
    }

    private static int[] parse(String version) {
        String[] parts = version.split("\\.");
        int[] v = new int[3];
        try {
            for (int i = 0; i < parts.length && i < 3; i++) {
                v[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return v;
    }

    private static JSONObject readJson(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
