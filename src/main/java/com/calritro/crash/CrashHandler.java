/*
 * Installs a process-wide uncaught-exception handler that writes a crash report before passing the
 * crash on. getInstance builds one shared instance, and its constructor captures the app and
 * device fields once. init must then be called to register it, and it registers only when
 * LogCollectorUtility.hasPermission returns true. On a crash, handleException uses formatCrashInfo
 * to build a block of "label:value" lines and saves it under a name taken from the crash time.
 * ReactNativeAutoUpdater then inspects the exception, and control goes to the previous handler or
 * the process is killed.
 */
package com.calritro.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calritro.react.autoupdater.ReactNativeAutoUpdater;
import com.calritro.tinyshop.MainActivity;
import com.calritro.tools.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * CrashHandler.java
 *
 * 收集闪退日志并保存到日志文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = LogUtil.makeLogTag(CrashHandler.class);
	
	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
	/** 单例 **/
	private static CrashHandler sInstance;
	/** 程序的Context对象 */
	private Context mContext;
	
	/**
	 * Reused across calls: formatCrashInfo overwrites both fields on each crash, and
	 * handleException reads mFileName afterwards to name the file.
	 */
	CrashTime mCrashTime = new CrashTime();
	/**
	 * Each string already carries its "label:" prefix and is computed once in the constructor, so
	 * it reflects the values at the first getInstance call.
	 */
	String appVersion;
	String appVerCode;
	String phoneVersion;
	String phoneModel;
	String manufacturer;
	String mid;
	String appName;
	
	
	private static final String sourceCodeVersion = "RN37.82";
	private static final String gitVersion = "17d0cf9f1706bcfaef8d27992bcc12a11db3b365";
	
	private static final String buildTime = "20170410085112";

	/**
	 * These keys match the labels written by formatCrashInfo; for example USERID_KEY equals the
	 * "useId" label, not "userId".
	 */
	public static final String PLATFORM_KEY = "platform";
	public static final String PHONEMODEL_KEY = "phoneModel";
	public static final String PHONEVERSION_KEY = "phoneVersion";
	public static final String OPERATOR_KEY = "operator";
	public static final String NETWORK_KEY = "network";
	public static final String INSTALLDATE_KEY = "installDate";
	public static final String CRASHDATE_KEY = "crashDate";
	public static final String APPVERSION_KEY = "appVersion";
	public static final String JSVERSION_KEY = "jsVersion";
	public static final String USERID_KEY = "useId";
	public static final String MD5_KEY = "crashMD5";
	public static final String PACKAGENAME_KEY = "packageName";
	public static final String APPNAME_KEY = "appName";

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler(Context context) {
		// The application context is kept so the long-lived singleton does not hold on to an
		// Activity.
		mContext = context.getApplicationContext();
		
		appVersion = "appVersion:" + LogCollectorUtility.getVerName(mContext);
		
		appVerCode = "appVerCode:" + LogCollectorUtility.getVerCode(mContext);
		
		phoneVersion = "phoneVersion:" + Build.VERSION.RELEASE;
		
		manufacturer = "manufacturer:" + Build.MANUFACTURER;
		
		phoneModel = "phoneModel:" + Build.BRAND + " " + Build.MODEL;
		
		mid = "mid:" + LogCollectorUtility.getMid(mContext);
		
		appName = "appName:" + LogCollectorUtility.getApplicationName(mContext);
	}
	
	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance(Context context) {
		// A null context yields null rather than an exception, so callers must check the result.
		CrashHandler crashHandler = null;
		if (context == null) {
			Log.e(TAG, "Context is null");
		} else {
			// Only the first non-null context builds the instance; contexts passed to later calls
			// are ignored.
			if (sInstance == null) {
				sInstance = new CrashHandler(context);
			}
			crashHandler = sInstance;
		}
		return crashHandler;
	}
	
	/**
	 * Must follow getInstance; it keeps whatever default handler is installed at that moment so
	 * crashes can be chained to it.
	 */
	public void init() {
		if (mContext == null) {
			return;
		}
		
		// Without the permission nothing is registered, and crashes go straight to the existing
		// handler with no report written.
		boolean hasPermission = LogCollectorUtility.hasPermission(mContext);
		
		if (hasPermission) {
			mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this); // 设置该CrashHandler为程序的默认处理器
		}
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is saved first because the default handler usually ends the process, after
		// which nothing more would run.
		handleException(ex);
		
		ReactNativeAutoUpdater.checkExceptionCause(mContext, ex);

		ex.printStackTrace();

		// Chaining keeps the platform's normal crash behaviour; with no earlier handler the
		// process is killed directly instead.
		if (mDefaultCrashHandler != null) {
			// 交给系统默认的异常处理器来处理
			mDefaultCrashHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 自定义错误处理,收集错误信息并保存到日志文件.
	 *
	 * @param ex
	 * 异常信息
	 */
	private void handleException(Throwable ex) {
		// This must run before the file is saved, since formatCrashInfo fills mCrashTime and that
		// sets mFileName.
		String logInfo = formatCrashInfo(ex);
		
		Log.d(TAG, logInfo);

		// SD card storage is used when present, otherwise internal storage, with the same "crash-"
		// plus timestamp file name.
		if (LogCollectorUtility.isSDcardExist()) {
			LogFileStorage.getInstance(mContext).saveLogFile2SDcard(logInfo,
					true, "crash-" + mCrashTime.mFileName);
		} else {
			LogFileStorage.getInstance(mContext).saveLogFile2Internal(logInfo,
					"crash-" + mCrashTime.mFileName);
		}
	}
	
	/**
	 * Refreshes mCrashTime, gathers the per-crash values, and joins every field as "label:value"
	 * lines ended by CRLF, with the stack trace last.
	 */
	private String formatCrashInfo(Throwable ex) {
		String line = "\r\n";
		StringBuilder sb = new StringBuilder();
		
		LogCollectorUtility.getCurrentTime(mCrashTime);
		
		String useId = "useId:" + LogCollectorUtility.getCalritroUserId(mContext);
		
		String crashDate = "crashDate:" + mCrashTime.mTime;
		
		String network = "network:" + LogCollectorUtility.getNetworkType(mContext);
		
		String operator = "operator:" + LogCollectorUtility.getSimOperatorInfo(mContext);
		
		String firstInstallTime = "firstInstallTime:" + LogCollectorUtility.getFirstInstallTime(mContext);
		
		String installDate = "installDate:" + LogCollectorUtility.getFirstStartTime(mContext);
		
		String jsVersion = "jsVersion:" + ReactNativeAutoUpdater.getCurrentJSVersion(mContext);
		
		String exception = "exception:" + ex.toString();
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		// The stack trace is printed into a string writer so it can be hashed and embedded.
		ex.printStackTrace(printWriter);
		String crashDump = info.toString();
		// The hash covers the raw trace before it is wrapped in braces, so identical traces give
		// the same crashMD5.
		String crashMD5 = "crashMD5:" + LogCollectorUtility.getMD5Str(crashDump);
		crashDump = "crashDump:{" + crashDump + "}";
		printWriter.close();
		
		sb.append("platform:Android" ).append(line);
		sb.append( useId ).append(line);
		sb.append( phoneModel ).append(line);
		sb.append( phoneVersion ).append(line);
		sb.append( operator ).append(line);
		sb.append( network ).append(line);
		sb.append( installDate ).append(line);
		sb.append( crashDate ).append(line);
		sb.append( appVersion ).append(line);
		sb.append( jsVersion ).append(line);
		sb.append( crashMD5 ).append(line);
		sb.append( "packageName:" + mContext.getPackageName() ).append(line);
		sb.append( appName ).append(line);
		sb.append( firstInstallTime ).append(line);
		sb.append( appVerCode ).append(line);
		sb.append( manufacturer ).append(line);
		sb.append( "sourceCodeVersion:" + sourceCodeVersion ).append(line);
		sb.append( "gitVersion:" + gitVersion ).append(line);
		sb.append( "buildTime:" + buildTime ).append(line);
		// The update URL is read from MainActivity's static accessor at crash time, not cached.
		sb.append( "updateUrl:" + MainActivity.getUpdateMetadataUrlStatic() ).append(line);
		sb.append( mid ).append(line);
		sb.append( exception ).append(line);
		sb.append( crashDump).append(line);
		
		return sb.toString();
	}
	
	/**
	 * Mutable holder that getCurrentTime fills with the display time and the file-name stamp.
	 */
	public class CrashTime {
		String mTime;
		String mFileName;
	}

}
