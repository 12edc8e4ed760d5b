/*
 * A started service that runs each download on its own thread. HttpUtil.download writes the file
 * and reports percentages, and each report refreshes a single notification. On success the
 * notification is removed and an ACTION_VIEW intent hands the file to the installer. On
 * IOException the notification switches to a failure text with no progress bar.
 * NativeDownLoadService also builds its notifications with the static notification method.
 */
package com.calritro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.calritro.react.HttpUtil;
import com.calritro.tinyshop.R;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the update APK from the "url" extra into the folder of the "path" extra with a
 * progress notification, then opens the package installer on it.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * One id for progress, cancel and failure, so each notify replaces the one before.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("url");
        // The file name is fixed, so a later download into the same folder writes to the same
        // file.
        final File apk = new File(intent.getStringExtra("path"), "calritro_appfile.apk");
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.download(url, apk, new HttpUtil.ProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            nm.notify(NOTIFICATION_ID, notification(DownloadService.this, "正在下载新版本", percent, null));
                        }
                    });
                    nm.cancel(NOTIFICATION_ID);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is required to start an activity from a service context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.parse("file://" + apk), "application/vnd.android.package-archive");
                    startActivity(i);
                } catch (IOException e) {
                    Log.w(TAG, "APK download failed: " + url, e);
                    nm.notify(NOTIFICATION_ID, notification(DownloadService.this, "新版本下载失败", -1, null));
                }
                // Runs after both success and failure.
                stopSelf(startId);
            }
        }).start();
        // Returns at once; the download thread keeps running after this.
        return START_NOT_STICKY;
    }

    /** A download notification, with a progress bar when progress is 0-100. */
    static Notification notification(Context context, String text, int progress, PendingIntent tap) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(tap);
        // A negative progress, such as the -1 of the failure notice, gives a plain notification
        // that can be dismissed; 0-100 gives an ongoing one with a determinate bar.
        if (progress >= 0) {
            builder.setProgress(100, progress, false).setOngoing(true);
        }
        return builder.build();
    }
}
