/*
 * Uploads saved crash logs, then runtime logs, to two URLs on one background HandlerThread.
 * uploadLogFile stores the URLs and posts one message. MyHandler then posts each pending crash
 * file to crashUrl and deletes it after success. When no crash file remains, it calls
 * uploadRuntimeLogFile, which does the same with logUrl for runtime logs. isRunning stops a second
 * run from being queued while one is active; a failure, an exception, or an empty crash queue
 * clears it.
 */
package com.calritro.crash;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calritro.react.BerLog;
import com.calritro.tools.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UploadLogManager {
	private static final String TAG = LogUtil.makeLogTag(UploadLogManager.class);
	
	private static UploadLogManager sInstance;

	private volatile Looper mLooper;
	private Context mContext;

	private String crashUrl;
	private String logUrl;

	private HandlerThread mHandlerThread;
	private volatile boolean isRunning = false;
	private static volatile MyHandler mHandler;

	private UploadLogManager(Context context) {
		mContext = context.getApplicationContext();
		// Started here so that getLooper in uploadLogFile has a live thread; getLooper waits until
		// that thread's looper exists.
		mHandlerThread = new HandlerThread(TAG + ":HandlerThread");
		mHandlerThread.start();
	}

	public static synchronized UploadLogManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UploadLogManager(context);
		}
		return sInstance;
	}

	public void uploadLogFile(String crashurl, String logurl) {
		crashUrl = crashurl;
		logUrl = logurl;

		// A new handler is built on every call, but a message is sent only when no run is in
		// progress.
		mLooper = mHandlerThread.getLooper();
		mHandler = new MyHandler(mLooper);

		if (mHandlerThread != null && !isRunning) {
			isRunning = true;
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}
	
	public void uploadRuntimeLogFile() {
		int type = BerLog.getLogUploadNetType(mContext);
		boolean isWifiMode = LogCollectorUtility.isWifiConnected(mContext);
		// A net-type setting of 1 with no Wi-Fi skips the runtime upload entirely.
		if (!isWifiMode && type == 1) {
			Log.i(TAG, "uploadRuntimeLogFile log need wifi upload!");
			return;
		}
		try {
			boolean bResult = false;
			// Each success deletes the file, so the next getUploadLogFile call returns another
			// one; the loop ends when none is left or on the first failed post.
			do {
				File logFile = LogFileStorage.getInstance(mContext).getUploadLogFile();
				if (logFile == null) {
					Log.i(TAG, "uploadRuntimeLogFile no file need upload!");
					return;
				}
				Map<String, String> httpParams = LogFileStorage.getRuntimeLogHttpParameters(logFile);
				Map<String, File> httpFiles = new HashMap<String, File>();
				httpFiles.put("logFile", logFile);
				bResult = HttpManager.postUploadFile(logUrl, httpParams, httpFiles);
				Log.i(TAG, "uploadRuntimeLogFile logFile=" + logFile.getName() + ",result=" + bResult);
				if (bResult) {
					LogFileStorage.getInstance(mContext).deleteUploadFile(logFile);
				} else {
					isRunning = false;
					return;
				}
			} while (bResult);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "uploadRuntimeLogFile error! " + e.getMessage());
			// Any exception ends the runtime pass and clears isRunning so a later call can start
			// again.
			isRunning = false;
		}
	}

	private final class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				boolean bResult = false;
				do {
					// Crash logs are drained before any runtime log is sent.
					File logFile = LogFileStorage.getInstance(mContext).getUploadCrashLogFile();
					if (logFile == null) {
						//没有crash日志需要上传，则上传runtime日志
						uploadRuntimeLogFile();
						isRunning = false;
						return;
					}
					Map<String, String> httpParams = LogFileStorage.getHttpParameters(logFile);
					Map<String, File> httpFiles = new HashMap<String, File>();
					httpFiles.put("logFile", logFile);
					bResult = HttpManager.postUploadFile(crashUrl, httpParams, httpFiles);
					if (bResult) {
						LogFileStorage.getInstance(mContext).deleteUploadFile(logFile);
					} else {
						isRunning = false;
						return;
					}
				} while (bResult);
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException ends the run and clears isRunning so a later uploadLogFile call
				// can queue a new one.
				isRunning = false;
			}
		}
	}

}
