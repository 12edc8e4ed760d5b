/*
 * Gives React Native a logger whose level and file-writing switches persist across launches in
 * BERLOG_SWITCH.cfg under the app's storage directory. The constructor and setLogSwitch both run
 * logInit, which rereads that file and derives mLogLevel and isWriteFile. Once the stored deadline
 * has passed, logInit turns logging off and rewrites the file. Logger prints every message to the
 * console. When both switches allow it, Logger also opens a timestamped file in the Log folder on
 * first use, writes an app-info header, then appends each message. The writer is closed when the
 * host is destroyed.
 */
package com.calritro.react;

import android.content.Context;
import android.os.Build;

import com.baidu.android.common.logging.Log;
import com.calritro.crash.LogCollectorUtility;
import com.calritro.react.autoupdater.ReactNativeAutoUpdater;
import com.calritro.tools.AppInfo;
import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BerLog extends ReactContextBaseJavaModule
        implements LifecycleEventListener{

    // 日志开关类型
    private static final String LOG_SWITCH = "LOG_SWITCH";
    // 日志文件类型和日志过期时间
    private static final String LOG_TYPE = "LOG_TYPE";
    /**
     * Config lines are written as KEY=value. Readers match each line with startsWith and skip the
     * key plus one character for the equals sign.
     */
    private static final String LOG_DEADLINE = "LOG_DEADLINE";
    // 日志是否写入到文件
    private static final String LOG_WRITE_TO_FILE = "LOG_WRITE_TO_FILE";
    //日志上传网络模式
    public static final String LOG_UPLOADNETTYPE = "LOG_UPLOADNETTYPE";
    /**
     * Key for the creation-time line in the log file header.
     */
    public static final String LOG_CREATE_DATE = "logCreateDate";

    public static final String LOGTAG = LogUtil.makeLogTag(BerLog.class);

    private ReactApplicationContext mReactContext;
    //日志等级 0不记录日志, 10对应d, 9对应w, 8对应e
    private int mLogLevel = 0;

    /**
     * Null until the first message bound for a file; logOpen creates it, and logPrint and logClose
     * use it.
     */
    private Writer mWriter;

    //当前日志文件名
    public static String CURRENT_LOG_FILENAME = null;
    /**
     * Starts false. setLogSwitch sets it, logInit raises it from the config or for a debug build,
     * and it is cleared when the deadline expires.
     */
    private boolean isWriteFile = false;

    public BerLog(ReactApplicationContext reactContext){
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        logInit(reactContext);
    }

    @Override
    public String getName(){
        return "BerLog";
    }

    @ReactMethod
    public void setLogSwitch(int logType,boolean isWriteFile,int  deadline,int uploadNetType, ReadableMap options){
        // The fields are set first, then the config is written and read back, so the file's view
        // wins. For example, a logType of 5 is stored as LOG_TYPE=d and becomes level 10 after
        // logInit. A deadline of 0 hours is already past when read back, because seconds are
        // truncated, so logging is switched off again.
        mLogLevel = logType;
        this.isWriteFile = isWriteFile;

        setLogCfgToFile(logType,isWriteFile,deadline,uploadNetType);

        logInit(mReactContext);
    }

    @ReactMethod
    public void getLogLevel(Callback callback){
        // Reports the in-memory level; 0 means logging to the file is off.
        callback.invoke(mLogLevel);
    }

    @ReactMethod
    public void Logger(String date, String level, String msg){

        // Console output happens on every call, whatever the level; the level argument is only
        // text in the line and is never compared with mLogLevel.
        Log.i(LOGTAG,date+" "+level+":"+msg); //打印日志到控制台
        // The file is opened on the first message after writing is enabled, giving one file per
        // open. Nothing goes to the file while logging or file writing is off.
        if (mWriter == null && isWriteFile && mLogLevel > 0){ // 必要的时候再打开日志文件
            String sdPath = InnerTools.GetSDCardPath(mReactContext);
            File dlog = new File(sdPath+"/"+mReactContext.getPackageName()+"/Log");
            logOpen(dlog.getAbsolutePath()); //打开日志文件
        }
        if(mWriter != null && isWriteFile && mLogLevel > 0) //写入日志到文件
            logPrint(date+" "+level+":"+msg); //日志文件输入日志
    }

    @Override
    public void onHostResume(){
    }
    @Override
    public void onHostPause(){
    }
    @Override
    public void onHostDestroy(){
        // The file is closed only on host destroy; pause and resume leave it open.
        if(mWriter != null) //关闭日志文件
            logClose();
    }
    /**
     * 将日志开关配置表写入到本地文件，永久保存
     * @param logType
     * @param isWriteFile
     * @param deadline
     * @param uploadNetType
     */
    private void setLogCfgToFile(int logType,boolean isWriteFile,int  deadline,int uploadNetType){

        // The file is deleted and rebuilt from scratch with all five keys, so any line not
        // produced here is dropped.
        String nextLine = "\r\n";
        String sdPath = InnerTools.GetSDCardPath(mReactContext);
        File f = new File(sdPath + "/"+ mReactContext.getPackageName()
                +"/" + "BERLOG_SWITCH.cfg");

        f.delete();
        String conf = "";
        // The deadline is stored as an absolute time that many hours from now; for example, 24
        // gives the current time plus one day in yyyy-MM-dd HH:mm:ss.
        conf += LOG_DEADLINE+"=" + getTimeString(deadline) + nextLine;
        // Any nonzero logType turns the switch on. Only 9 and 8 get their own type letters, and
        // every other value, including 0, is stored as d.
        if (logType != 0)
            conf += LOG_SWITCH+"=true" + nextLine;
        else
            conf += LOG_SWITCH+"=false" + nextLine;
        if (isWriteFile)
            conf += LOG_WRITE_TO_FILE+"=true" + nextLine;
        else
            conf += LOG_WRITE_TO_FILE+"=false" + nextLine;
        if (logType == 9){
            conf += LOG_TYPE+"=w" + nextLine;
        }
        else if (logType == 8){
            conf += LOG_TYPE+"=e" + nextLine;
        }
        else {
            conf += LOG_TYPE+"=d" + nextLine;
        }
        conf += LOG_UPLOADNETTYPE+"="+uploadNetType + nextLine;

        // Write errors are printed and not reported to the caller.
        try{
            FileOutputStream wr = new FileOutputStream(f,false);
            wr.write(conf.getBytes("UTF-8"));
            wr.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     *
     * 得到当前日志的上传网络条件。
     * @Param context.
     * @return 返回当前APP的日志上传网络条件。
     */
    public static int getLogUploadNetType(Context context){
        // Returns the first LOG_UPLOADNETTYPE value found in the config. With no file, no such
        // line, or a non-numeric value, it falls back to 1 for a debug build and 0 otherwise.
        String sdPath = InnerTools.GetSDCardPath(context);
        File f = new File(sdPath + "/"+ context.getPackageName()
                +"/" + "BERLOG_SWITCH.cfg");
        if (f.exists() && f.isFile()){
            try{
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String tempString ;

                while((tempString = reader.readLine()) != null){
                    if (tempString.startsWith(LOG_UPLOADNETTYPE)){
                        String uploadNetType = tempString.substring(LOG_UPLOADNETTYPE.length()+1);
                        reader.close();
                        return Integer.parseInt(uploadNetType);
                    }
                }
                reader.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return AppInfo.isApkInDebug(context)?1:0;
    }

    private String getTimeString(int futureHour){
        long time=System.currentTimeMillis();

        SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The 60L makes the product a long, so large values do not overflow int; for example, 720
        // hours is 2,592,000,000 ms, which is above the int maximum.
        time = time + futureHour * 60L * 60 * 1000;
        Date d1 = new Date(time);

        return format.format(d1);
    }

    /**
     * 比较时间
     * @param timeStr
     * @return 是否在有效期
     */
    private boolean compareTime(String timeStr){

        SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {

            Date d1 = format.parse(timeStr);
            Date d2 = new Date(System.currentTimeMillis());

            // The deadline counts as valid only while it is strictly in the future. A parse
            // failure also counts as expired, because control falls through to false.
            long diff = d1.getTime() - d2.getTime();

            if (diff > 0)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 日志角色初始化，同时判断输出日志的等级
     * @param context
     */
    private void logInit(Context context){

        String sdPath = InnerTools.GetSDCardPath(context);
        File f = new File(sdPath + "/"+ context.getPackageName()
                +"/" + "BERLOG_SWITCH.cfg");

        if (f.exists() && f.isFile()){
            try{
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String tempString ;
                // uploadNetType defaults to 1 and matters only when an expired config is rewritten
                // below.
                boolean isTimeOut = false;
                boolean logopen = false;
                int uploadNetType = 1;
                while((tempString = reader.readLine()) != null){

                    if (tempString.startsWith(LOG_DEADLINE)) {
                        String timeout = tempString.substring(LOG_DEADLINE.length()+1);
                        // An expired deadline only sets a flag here. The remaining lines are still
                        // read, so the upload network type can be kept when the file is rewritten.
                        if (timeout == null || !compareTime(timeout)){
                            isTimeOut = true;
                            Log.d(LOGTAG,"BERLOG_SWITCH.cfg deadline is "+timeout+", time is out!");
                        }
                        else{
                            Log.d(LOGTAG,"BERLOG_SWITCH.cfg deadline is ok!");
                        }
                    }
                    else if (tempString.startsWith(LOG_SWITCH)){
                        String logSwitch = tempString.substring(LOG_SWITCH.length()+1);
                        if (logSwitch.contains("true")){
                            logopen = true;
                            Log.d(LOGTAG,"BERLOG_SWITCH is open");
                        }
                    }
                    else if (tempString.startsWith(LOG_WRITE_TO_FILE)){
                        String logf = tempString.substring(LOG_WRITE_TO_FILE.length()+1);
                        if (logf.contains("true")) {
                            // Only ever raises isWriteFile; a false value leaves the flag as it
                            // already was in memory.
                            isWriteFile = true;
                            Log.d(LOGTAG, "BERLOG_SWITCH is write file");
                        }
                    }
                    else if (tempString.startsWith(LOG_TYPE)){
                        String logTypeStr = tempString.substring(LOG_TYPE.length()+1);
                        // Checked in the order d, w, e, so a value containing d gives 10, then w
                        // gives 9, then e gives 8, and anything else falls back to 10.
                        if (logTypeStr.contains("d")) {
                            mLogLevel = 10;
                        }
                        else if (logTypeStr.contains("w")){
                            mLogLevel = 9;
                        }
                        else if (logTypeStr.contains("e")){
                            mLogLevel = 8 ;
                        }
                        else{
                            mLogLevel = 10;
                        }

                        Log.d(LOGTAG,"BERLOG_SWITCH log level is "+logTypeStr);

                    }
                    else if (tempString.startsWith(LOG_UPLOADNETTYPE)){
                        String uploadType = tempString.substring(LOG_UPLOADNETTYPE.length()+1);
                        // A non-numeric value throws and jumps to the catch, skipping the timeout
                        // and switch handling below.
                        uploadNetType = Integer.parseInt(uploadType);
                    }
                }

                reader.close();

                // When the deadline has expired, the file is rewritten with the switch off only if
                // logging was on, so a config that is already off is not rewritten at every start.
                if(isTimeOut){ //系统判断过期时间，已经关闭，并把关闭的日志写入到文件保存
                    if (mLogLevel > 0){
                        setLogCfgToFile(0,false,0,uploadNetType);
                    }
                    mLogLevel = 0;
                    isWriteFile = false;
                }
                else {
                    // A switch of true with no level read falls back to level 10. A missing or
                    // false switch turns logging off, whatever the type line said.
                    if (!logopen)
                        mLogLevel = 0;
                    else if (mLogLevel == 0) {
                        mLogLevel = 10;
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        else{
            // Without a config file, logging is off in release builds and runs at level 10 with
            // file writing in debug builds.
            mLogLevel = 0;
            if (AppInfo.isApkInDebug(context)) {
                mLogLevel = 10;
                isWriteFile = true;
            }
        }

        // The Log folder is created only when messages will go to files, so it exists before
        // Logger opens a file in it.
        if (mLogLevel > 0 && isWriteFile) {
            // 创建日志文件夹
            File dlog = new File(sdPath + "/" + context.getPackageName() + "/Log");
            if (!dlog.exists() || !dlog.isDirectory())
                dlog.mkdirs();
        }

    }

    /**
     * 打开日志文件
     *
     */
    public void logOpen(String dlogPath){

        try{
            // Each open makes a new file named by the second it was opened; opened at 14:05:09,
            // the name ends in -140509.log. An existing file with that name is deleted first.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmmss"); //设置日期格式
            Date date = new Date();
            CURRENT_LOG_FILENAME = df.format(date)+".log";
            String logFilename = dlogPath+"/"+CURRENT_LOG_FILENAME;
            File f = new File(logFilename);
            if (f.exists()){
                f.delete();
            }
            // logPrint flushes after every message, so lines reach the file at once despite the
            // 2048-character buffer.
            mWriter = new BufferedWriter(new FileWriter(logFilename),2048);

            //创建日志文件之后，写入APP信息
            logWriteAppinfo(date);
        }
        catch(Exception e){
            // If opening fails, mWriter stays null, and Logger tries to open a file again on the
            // next message.
            e.printStackTrace();
        }
    }

    /**
     * 创建日志文件之后，写入APP信息
     */
    private void logWriteAppinfo(Date date) {

        SimpleDateFormat logFlagBeginFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss"); // 日志文件头部信息

        String useId = "useId:" + LogCollectorUtility.getCalritroUserId(mReactContext);
        String phoneModel = "phoneModel:" + Build.BRAND + " " + Build.MODEL;
        String phoneVersion = "phoneVersion:" + Build.VERSION.RELEASE;
        String operator = "operator:" + LogCollectorUtility.getSimOperatorInfo(mReactContext);
        String network = "network:" + LogCollectorUtility.getNetworkType(mReactContext);
        String logCreateDate = LOG_CREATE_DATE+":" + logFlagBeginFormat.format(date);
        String appVersion = "appVersion:" + LogCollectorUtility.getVerName(mReactContext);
        String jsVersion = "jsVersion:" + ReactNativeAutoUpdater.getCurrentJSVersion(mReactContext);
        String packageName = "packageName:" +mReactContext.getPackageName();
        String appName = "appName:" + LogCollectorUtility.getApplicationName(mReactContext);

        try {
            String nextLine = "\r\n";
            StringBuilder sb = new StringBuilder();
            // The header has one key:value per line with CRLF endings and ends with a separator
            // line. Messages follow, each ended by logPrint with a plain newline.
            sb.append("platform:Android").append(nextLine);
            sb.append(useId).append(nextLine);
            sb.append(phoneModel).append(nextLine);
            sb.append(phoneVersion).append(nextLine);
            sb.append(operator).append(nextLine);
            sb.append(network).append(nextLine);
            sb.append(logCreateDate).append(nextLine);
            sb.append(appVersion).append(nextLine);
            sb.append(jsVersion).append(nextLine);
            sb.append(packageName).append(nextLine);
            sb.append(appName).append(nextLine);
            sb.append("------------------------------------------------------以上是系统信息，以下是打印的日志------------------------------------------------------").append(nextLine);
            String logFlagBeginString = sb.toString();
            mWriter.write(logFlagBeginString);
            mWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 日志文件关闭
     */
    public void logClose(){
        try{
            mWriter.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 日志写入到文件
     * @param s 日志信息
     */
    public void logPrint(String s){
        try{
            mWriter.write(s);
            mWriter.write("\n");
            mWriter.flush();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
