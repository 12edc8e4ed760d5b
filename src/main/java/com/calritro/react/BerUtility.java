/*
 * Bridges native Android features to React Native JavaScript: cropping and saving part of the
 * window as a PNG, dialing, version lookup, starting the update download service, reporting the
 * package name, and reporting permission status by an integer type. It also holds push-message
 * intents until JavaScript says it has loaded. checkPushMsg either emits the BerAppMsgReceived
 * event at once or queues the intent in a static list and starts a one-second polling chain
 * through execHandler. jsRegisterEvent(0) sets the shared static loaded flag that both paths
 * check, and pushServerInitVar clears that flag, the queue and the handler. The static fields are
 * shared by every instance, and the push helpers emit through the context stored by the most
 * recent constructor.
 */
package com.calritro.react;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.calritro.service.DownloadService;
import com.calritro.tinyshop.MainActivity;
import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BerUtility extends ReactContextBaseJavaModule {

    private final static String LOGTAG = LogUtil.makeLogTag(BerUtility.class);
    /**
     * Becomes true only through setJsLoadComplete, which jsRegisterEvent(0) calls; it is static so
     * the static push helpers can read it without an instance.
     */
    private static boolean isJsLoadComplete = false;
    /**
     * Intents waiting for JavaScript to finish loading, oldest first; each carries a msgType
     * extra, and every execHandler tick removes at most one from the front.
     */
    private static List<Intent> initList = new ArrayList<Intent>();
    /**
     * Created lazily by the first execHandler call, so every tick runs on that caller's thread;
     * the no-argument Handler constructor throws unless the calling thread has a Looper.
     */
    private static Handler mHandler = null;
    private Activity mActivity = null;
    private File cache;
    /**
     * Static so the static push helpers can emit events; each constructor overwrites it, so a
     * BerUtility must have been built before any push is emitted.
     */
    private static ReactApplicationContext mReactContext = null;
    /**
     * Passed to callback.invoke as the varargs array, so JavaScript receives the callback with no
     * arguments at all.
     */
    Object[] undefined = new Object[]{};

    public BerUtility(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        mReactContext = reactContext;

        // Screenshots go to <storage root>/<package name>/cache_image, which is created here so
        // screenShot can write into it without checking first.
        String fileRoot = InnerTools.GetSDCardPath(activity);
        cache = new File(fileRoot + "/" + activity.getPackageName() + "/cache_image");
        if (!cache.exists() || !cache.isDirectory()) {
            cache.mkdirs();
        }
    }

    @Override
    public String getName() {
        return "BerUtility";
    }

    /**
     * |======================================APP基本功能================================================|
     */

    /**
     * 截屏
     * @param x               截屏区域的x坐标，不能小于0
     * @param y               截屏区域的y坐标，不能小于0
     * @param width           截屏区域的宽度，最大为屏幕的宽度
     * @param height          截屏区域的高度，最大为屏幕的高度
     * @param isSaveToAlbum   是否保存至系统相册
     * @param callback        完成后的回调方法
     *                        第1个参数：所截取的区域的图片文件路径
     */
    @ReactMethod
    public void screenShot(final int x, final int y, final int width, final int height, final boolean isSaveToAlbum, final Callback callback) {
        // 在UI线程进行截屏
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The decor view spans the whole window, status bar included, so its drawing cache
                // is a full-window bitmap and the crop below must be offset.
                View view = mActivity.getWindow().getDecorView();
                DisplayMetrics outMetrics = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bmp = view.getDrawingCache();
                Rect frame = new Rect();
                // The visible display frame starts below the status bar, so its top is the
                // status-bar height used as the offset.
                mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // 状态栏高度，截取区域需跳过状态栏
                int toHeight = frame.top;
                int realheight = height;
                int realwidth = width;
                // Shrink the height so the crop ends at the bottom of the screen below the status
                // bar. Example: heightPixels 1920, status bar 72, y 1700 and height 300 give 2000
                // > 1848, so realheight becomes 1920 - 72 - 1700 = 148.
                if (y + height > outMetrics.heightPixels - toHeight) {
                    realheight = outMetrics.heightPixels - toHeight - y;
                }
                // Shrink the width the same way. Example: widthPixels 1080, x 900 and width 300
                // give realwidth 180. Callers must keep x below the screen width and y below the
                // visible height, or the size here is zero or negative and createBitmap throws
                // before the try block.
                if (x + width > outMetrics.widthPixels) {
                    realwidth = outMetrics.widthPixels - x;
                }
                // Adding the status-bar height means the y that JavaScript passes counts from the
                // top of the content area, not from the top of the screen.
                Bitmap dstBmp = Bitmap.createBitmap(bmp, x, y + toHeight, realwidth, realheight);
                view.setDrawingCacheEnabled(false);
                try {
                    // The file name is fixed, so each capture overwrites the previous one, and the
                    // path handed to JavaScript always points to the newest image.
                    File file = new File(cache, "screenShot.png");
                    file.createNewFile();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    dstBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.close();
                    // Saving to the album is best effort: a failure is only logged and the
                    // callback still receives the cache path.
                    if (isSaveToAlbum) {
                        try {
                            String fileName = "screenShot_" + System.currentTimeMillis() + ".png";
                            // insertImage copies the file into the media store and returns a
                            // content URI, which the scan broadcast then announces.
                            String url = MediaStore.Images.Media.insertImage(mReactContext.getContentResolver(), file.getAbsolutePath(), fileName, "");
                            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // On success JavaScript gets the cache file path, not the album URI.
                    callback.invoke(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while writing the file reaches JavaScript as a callback with no
                    // arguments.
                    callback.invoke(undefined);
                } finally {
                    // The cropped bitmap is freed in every outcome once it has been written or the
                    // write has failed.
                    dstBmp.recycle();
                }
            }
        });
    }

    /**
     * 拨打电话
     * @param phoneNumber 电话号码
     */
    @ReactMethod
    public void callPhone(String phoneNumber) {
        // ACTION_CALL places the call directly, with no dialer confirmation, so the app must hold
        // the CALL_PHONE permission; the number is appended to tel: exactly as given.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        mActivity.startActivity(intent);
    }

    /**
     * 获取App本地版本号
     * @param callback            完成后的回调方法
     *                            第1个参数：app的版本号
     */
    @ReactMethod
    public void getAppVersion(Callback callback) {
        // The empty string is what JavaScript gets if the lookup throws; each path reaches exactly
        // one callback.invoke.
        String version = "";
        try {
            PackageManager packageManager = mReactContext.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    mReactContext.getPackageName(), 0);
            version = packInfo.versionName;
            // A null or empty versionName is passed to JavaScript unchanged.
            if (version == null || version.length() <= 0) {
                callback.invoke(version);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VersionInfo", "Exception", e);
        }
        callback.invoke(version);
    }

    /**
     * android统一更新
     */
    @ReactMethod
    public void updateApp(String updateUrl) {
        // The download goes to the app's external cache directory; DownloadService gets the URL
        // and that directory as the url and path extras.
        String pathString = mActivity.getExternalCacheDir().toString();
        Intent it = new Intent(mActivity, DownloadService.class);
        it.putExtra("url", updateUrl);
        it.putExtra("path", pathString);
        mActivity.startService(it);
    }

    /**
     * 获取当前App的签名信息
     * @param  callback
     */
    @ReactMethod
    public void GetDeploySignInfo(Callback callback) {
        // signType is always 1 and only the package name is read; no signing data is inspected.
        WritableMap map = Arguments.createMap();
        map.putInt("signType", 1);
        map.putString("pkgName", mReactContext.getPackageName());
        callback.invoke(map);
    }

    /**
     * js 通知端
     * @param   type
     */
    @ReactMethod
    public void jsRegisterEvent(int type) {
        // Type 0 is JavaScript's signal that it has loaded: it sets the window background and
        // opens the gate that checkPushMsg and the polling chains wait on. Other values do
        // nothing, and the cast requires the module's activity to be a MainActivity.
        if (type == 0) {
            ((MainActivity) mActivity).setWindowBackground();
            setJsLoadComplete(true);
        }
    }

    /**
     * |======================================APP推送功能================================================|
     * 获取js加载是否完毕状态
     * @return
     */
    public static boolean getJsLoadComplete() {
        return isJsLoadComplete;
    }

    /**
     * 设置js加载完毕状态
     * @param isLoad
     */
    public void setJsLoadComplete(boolean isLoad) {
        isJsLoadComplete = isLoad;
    }

    /**
     * 重置推送的全局相关初始化变量
     */
    public static void pushServerInitVar() {
        // Clearing the handler reference does not cancel ticks already posted; they keep polling
        // and read the new flag and list.
        mHandler = null;
        isJsLoadComplete = false;
        // Intents still queued are discarded and never emitted.
        initList = new ArrayList<Intent>();
    }

    /**
     * 处理js加载完成与原生收到推送消息的时机问题
     * js已加载则直接发送消息，否则加入消息队列等待发送
     */
    public static void checkPushMsg(Intent intent, final int msgType) {
        // Intents without push_data are ignored, so only real push deliveries are forwarded or
        // queued.
        if (intent == null || intent.getStringExtra("push_data") == null) {
            return;
        }
        if (getJsLoadComplete()) {
            // The event payload has the keys msgType, data from push_data and extra from
            // push_extre; execHandler builds the same keys when it drains the queue.
            WritableMap map = Arguments.createMap();
            map.putInt("msgType", msgType);
            map.putString("data", intent.getStringExtra("push_data"));
            map.putString("extra", intent.getStringExtra("push_extre"));
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("BerAppMsgReceived", map);
        } else {
            // Every queued intent also starts its own polling chain, so several chains may drain
            // the same list in parallel; each intent keeps its own message type.
            initList.add(intent.putExtra("msgType", msgType));
            execHandler(msgType);
        }
    }

    /**
     * 延迟检查js加载状态，加载完毕后逐条发送队列中的推送消息
     * @param msgType
     */
    public static void execHandler(final int msgType) {
        // One handler serves every chain, so all ticks run on the thread that made the first call.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Each tick reschedules itself while JavaScript is not loaded; once loaded it emits the
        // oldest queued intent and reschedules only while entries remain. Example: three intents
        // queued before load start three chains; after load each chain's first tick emits one
        // entry, the list is empty within about one second, and the chains rescheduled after that
        // find it empty and stop.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!getJsLoadComplete()) {
                    execHandler(msgType);
                } else {
                    // An empty list here means another chain has already drained it or
                    // pushServerInitVar has reset it.
                    if (initList.size() == 0) {
                        Log.e(LOGTAG, "execHandler initList.size()==0");
                        return;
                    }
                    Intent intent = initList.get(0);
                    initList.remove(0);
                    if (intent != null) {
                        WritableMap map = Arguments.createMap();
                        // Falls back to this chain's own msgType only if the intent lacks the
                        // extra.
                        map.putInt("msgType", intent.getIntExtra("msgType", msgType));
                        map.putString("data", intent.getStringExtra("push_data"));
                        map.putString("extra", intent.getStringExtra("push_extre"));
                        mReactContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("BerAppMsgReceived", map);
                    }
                    if (initList.size() > 0) {
                        execHandler(msgType);
                    }
                }
            }
        }, 1000);
    }

    /**
     * |======================================检查权限================================================|
     */

    /**
     * 检查当前App的权限状态
     * @param  type
     * @param  options
     * @param  callBack
     */
    @ReactMethod
    public void BerCheckAccessPermission(int type, ReadableMap options, Callback callBack) {
        // Results sent to JavaScript: status 3 when granted, 1 when not granted, 6 for an unknown
        // type, each with a matching desc text.
        final PackageManager pm = mReactContext.getPackageManager();
        WritableMap map = Arguments.createMap();
        switch (type) {
            case 0: // 网络
                if (pm.checkPermission(Manifest.permission.INTERNET, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            case 1: // 定位
                // Either location permission counts, so an app with only coarse location still
                // reports status 3.
                if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED
                        || pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            case 2: // 通讯录
                if (pm.checkPermission(Manifest.permission.READ_CONTACTS, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            case 3: // 相机
                if (pm.checkPermission(Manifest.permission.CAMERA, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            case 4: // 存储（存储卡）
                if (pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            case 5: // 蓝牙
                // Holding either Bluetooth permission is enough for status 3.
                if (pm.checkPermission(Manifest.permission.BLUETOOTH, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED
                        || pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            case 6: // 麦克风
                if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, mReactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    map.putInt("status", 3);
                    map.putString("desc", "已授权，可使用");
                } else {
                    map.putInt("status", 1);
                    map.putString("desc", "未授权");
                }
                break;
            // Types 7 and 8 report status 3 without checking any permission.
            case 7:
                map.putInt("status", 3);
                map.putString("desc", "已授权，可使用");
                break;
            case 8:
                map.putInt("status", 3);
                map.putString("desc", "已授权，可使用");
                break;
            default:
                map.putInt("status", 6);
                map.putString("desc", "不支持检查该权限");
                break;
        }
        callBack.invoke(map);
    }
}
