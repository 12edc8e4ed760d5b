/*
 * Bridges image work to React Native: compressing a file on a background thread, starting camera
 * or gallery cropping, and copying a file into the system gallery. Cropping spans activities.
 * BerCropImagePicker stores the caller's callback and options in InnerTools.mCallbackInfos before
 * it starts the external screen. onActivityResult, registered in the constructor, then hands every
 * result to InnerTools.onActivityResult. Compression and cropping report failure by calling the
 * callback with no arguments, while the album save always reports through a status map.
 */
package com.calritro.react;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calritro.tools.CallbackInfo;
import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

public class BerImage extends ReactContextBaseJavaModule implements ActivityEventListener{

    private Activity mActivity;
    private static final String LOGTAG = LogUtil.makeLogTag(BerImage.class);
    /**
     * Passed as the whole varargs array, so callback.invoke(undefined) calls the JavaScript
     * callback with no arguments at all, which JavaScript sees as undefined.
     */
    private Object[] undefined = new Object[0];

    public BerImage(ReactApplicationContext reactContext, Activity act){
        super(reactContext);
        mActivity = act;
        // Without this registration, results from the camera and gallery screens started below
        // would never reach InnerTools.onActivityResult.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName(){
        return "BerImage";
    }

    @ReactMethod
    public void BerCompressImage(final String path, final int width, final int height,
                                 final int quality, final String savepath,final Callback callback){


        // Only path and quality are checked, and quality must lie in 0..100. So 100 passes, while
        // 101 or -1 is refused before any thread starts.
        if (path == null || path.equals("")
                || quality < 0 || quality > 100 ){
            callback.invoke(undefined);
            return ;
        }

        // Compression runs off the bridge thread, so the callback is invoked from this worker
        // thread once compressPic returns.
        new Thread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {

                DisplayMetrics dm = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int sW = dm.widthPixels;
                int sH = dm.heightPixels;

                // From API 17, getRealSize gives the full display, including system bar areas that
                // getMetrics may leave out. Older devices keep the metrics values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Point rs = new Point();
                    mActivity.getWindowManager()
                            .getDefaultDisplay().getRealSize(rs);
                    sW = rs.x;
                    sH = rs.y;
                }

                // The target directory is prepared first so compressPic can write to savepath. The
                // screen size is passed in alongside the requested width and height.
                InnerTools.createPathDir(savepath);
                boolean compressed = InnerTools.compressPic(path,quality,width,height,sW,sH,savepath);
                if (compressed)
                    callback.invoke(savepath);
                else
                    callback.invoke(undefined);
            }
        }).start();
    }

    @ReactMethod
    public void BerCropImagePicker(int sourceType,int width ,int height ,boolean bAddGps,String savepath,Callback callback){

        // A request is refused only when both sides are zero; a single zero side is passed on in
        // the stored info.
        if (width == 0 && height == 0) {
            callback.invoke(undefined);
            Log.e(LOGTAG,"BerCropImagePicker width == 0 && height == 0");
            return ;
        }
        CallbackInfo callbackInfo = new CallbackInfo(callback);
        callbackInfo.width = width;
        callbackInfo.height = height;
        callbackInfo.bAddGps = bAddGps;
        callbackInfo.savepath = savepath;
        // Each camera crop writes to the same fixed temp file in the external cache, while the
        // gallery branch passes savepath directly.
        String savepathtemp = mActivity.getExternalCacheDir()+"/croptemp.jpg";

        InnerTools.createPathDir(savepath);

        // sourceType 1 opens the camera, and every other value opens the gallery. Each source
        // stores its info under its own key before the external screen is launched.
        if (sourceType == 1) {
            InnerTools.mCallbackInfos.put(InnerTools.KEY_CAMERA, callbackInfo);
            callbackInfo.savepathtempuri = InnerTools.openCamToCut(savepathtemp,bAddGps,10003,mActivity);
        }
        else {
            InnerTools.mCallbackInfos.put(InnerTools.KEY_GALLERY, callbackInfo);
            InnerTools.sysImgCut(savepath,10005,mActivity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ){
        // Every activity result is forwarded as it is; no filtering by request code happens here.
        InnerTools.onActivityResult(requestCode,resultCode,data);
    }
    @Override
    public void onNewIntent(Intent intent){
    }

    /***
     * 保存图片至相册
     * @param imagePath
     */
    @ReactMethod
    public void BerImageSaveToAlbum(String imagePath, ReadableMap options, final Callback callback){

        // Status codes in the result map are 1 for a null path, 2 for a missing file, 0 for
        // success, and 3 for any exception, with its message as errMsg. A null callback is allowed
        // and simply gets no report.
        if (imagePath == null){
            Log.i(LOGTAG, "BerImageSaveToAlbum imgPath==null");
            if (callback != null){
                WritableMap map = Arguments.createMap();
                map.putInt("status", 1);
                map.putString("errMsg", "路径不能为空");
                callback.invoke(map);
            }
            return;
        }

        File file = new File(imagePath);
        if (!file.exists()){
            if (callback != null){
                WritableMap map = Arguments.createMap();
                map.putInt("status", 2);
                map.putString("errMsg", "文件不存在");
                callback.invoke(map);
            }
            return;
        }
        try {
            // The current milliseconds give each inserted image its own title, prefixed with
            // toAlbum_.
            String fileName = "toAlbum_" + System.currentTimeMillis();
            String url = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), file.getAbsolutePath(),
                    fileName, "");
            // 通知图库更新
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url)));
            // A second scan is sent for the file path resolved from the returned content URI, so
            // the gallery is told about both the content URI and the file path.
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + InnerTools.getRealPathFromURI(mActivity, Uri.parse(url)))));
            if (callback != null){
                WritableMap map = Arguments.createMap();
                map.putInt("status", 0);
                map.putString("errMsg", "成功");
                callback.invoke(map);
            }
        } catch (Exception e){
            e.printStackTrace();
            if (callback != null){
                WritableMap map = Arguments.createMap();
                map.putInt("status", 3);
                map.putString("errMsg", e.getMessage());
                callback.invoke(map);
            }
        }
    }
}
