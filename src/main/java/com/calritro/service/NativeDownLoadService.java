/*
 * Clients bind, give DownloadBinder the download details through setDownLoadUrl and then call
 * start, which runs download on a new thread. The volatile stopped flag is set in onDestroy and
 * read by that thread on each progress report. When it is set, the progress callback throws, and
 * that ends the download.
 */
package com.calritro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calritro.react.HttpUtil;
import com.calritro.tinyshop.ForceUpdateActivity;

import java.io.File;
import java.io.IOException;

/**
 * The forced update's APK download, bound by ForceUpdateActivity. Progress goes out as the local
 * broadcast ACTION_PROGRESS (DownLoadStatus 1 downloading with DownLoadProgress, 0 done, 2 stopped,
 * 3 failed) and as a notification that reopens ForceUpdateActivity. The download stops when the
 * last client unbinds.
 */
public class NativeDownLoadService extends Service {

    public static final String ACTION_PROGRESS = "com.calritro.tinyshop.DOWNLOAD_NOTIFICATION_PROGRESS";
    private static final String TAG = "NativeDownLoadService";
    private static final int NOTIFICATION_ID = 1002;

    /**
     * One binder serves every client, so all clients share the same settings and the same thread.
     */
    private final DownloadBinder binder = new DownloadBinder();
    /**
     * volatile because onDestroy sets it on the main thread while the download thread reads it.
     */
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    public class DownloadBinder extends Binder {
        /**
         * Must be set before start, because download reads them only when it begins.
         */
        private String url, savePath, fileName, updateNotify, updateVersion;
        private Thread thread;

        public void setDownLoadUrl(String url, String savePath, String fileName, String updateNotify, String updateVersion) {
            this.url = url;
            this.savePath = savePath;
            this.fileName = fileName;
            this.updateNotify = updateNotify;
            this.updateVersion = updateVersion;
        }

        /** Starts the download, unless it is running. */
        public synchronized void start() {
            // A second start while the thread is alive does nothing; once it has ended, start
            // begins a new download.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download();
                    }
                });
                thread.start();
            }
        }

        private void download() {
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // CLEAR_TOP brings back an existing ForceUpdateActivity instead of stacking another;
            // the extras carry the update details to it.
            final Intent tap = new Intent(NativeDownLoadService.this, ForceUpdateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("clickNotification", 1)
                    .putExtra("updateNotify", updateNotify)
                    .putExtra("androidAppVersion", updateVersion)
                    .putExtra("androidAppUrl", url);
            try {
                // The path is plain concatenation, so savePath must end with a separator.
                HttpUtil.download(url, new File(savePath + fileName), new HttpUtil.ProgressListener() {
                    @Override
                    public void onProgress(int percent) throws IOException {
                        // Throwing from the callback is how the service cuts the download short;
                        // the catch below then reports status 2.
                        if (stopped) {
                            throw new IOException("stopped");
                        }
                        // The same intent is updated on every report, and FLAG_UPDATE_CURRENT puts
                        // its new extras into the existing PendingIntent, so a tap carries the
                        // latest percentage.
                        tap.putExtra("DownLoadProgress", percent);
                        PendingIntent pi = PendingIntent.getActivity(NativeDownLoadService.this, 0, tap,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        nm.notify(NOTIFICATION_ID, DownloadService.notification(NativeDownLoadService.this,
                                "正在下载 " + updateVersion, percent, pi));
                        send(1, percent);
                    }
                });
                // Reached only when the download returned without throwing.
                send(0, 100);
            } catch (IOException e) {
                Log.w(TAG, "APK download failed: " + url, e);
                // Any IOException after onDestroy counts as a stop, even one caused by the
                // network.
                send(stopped ? 2 : 3, 0);
            }
            // Runs after both outcomes and removes the progress notification.
            nm.cancel(NOTIFICATION_ID);
        }
    }

    private void send(int status, int progress) {
        Intent intent = new Intent(ACTION_PROGRESS)
                .putExtra("DownLoadStatus", status)
                .putExtra("DownLoadProgress", progress);
        // A local broadcast, so only receivers registered inside this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
