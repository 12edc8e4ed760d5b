/*
 * Exposes a React Native module named BerQRCode that reads QR codes from image files and writes QR
 * code images, handing both jobs to a Quickplug instance built over the activity's content frame.
 * Results go back to JavaScript through a callback map whose integer status gives the outcome. The
 * constructor posts the creation of Quickplug to the UI thread, so mQR is filled in
 * asynchronously, and both bridge methods read that field.
 */
package com.calritro.react;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.Result;
import com.google.zxing.client.android.Quickplug;

public class BerQRCode extends ReactContextBaseJavaModule {

    private static final  String LOGTAG = LogUtil.makeLogTag(BerQRCode.class);

    private ReactApplicationContext mReactContext;
    private Activity mActivity;
    /**
     * Set only inside the runnable posted from the constructor, so it stays null until the UI
     * thread runs that runnable.
     */
    private Quickplug mQR;

    @Override
    public String getName() {
        return "BerQRCode";
    }

    public BerQRCode(ReactApplicationContext reactContext,Activity activity) {
        super(reactContext);
        this.mReactContext = reactContext;
        this.mActivity = activity;
        // Posted to the UI thread because it looks up and wraps the activity's content view; the
        // constructor returns before mQR is assigned.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mQR = new Quickplug(mActivity, (FrameLayout)(mActivity.findViewById(android.R.id.content)));
            }
        });
    }



    @ReactMethod
    public void BerQRCodeFromImageFile(String imagePath ,final Callback callback){
        if (imagePath == null){
            Log.i(LOGTAG, "BerQRCodeFromImageFile imagePath==null");
            if (callback != null) {
                WritableMap retObject = Arguments.createMap();
                retObject.putInt("status" , 3);
                callback.invoke(retObject);
            }
            return;
        }

        Result rawResult = null ;

        try {
            rawResult = mQR.parseQRcodeBitmap(imagePath);
        } catch (Exception e) {
            Log.e(LOGTAG, e.toString());
            if (callback != null) {
                WritableMap retObject = Arguments.createMap();
                retObject.putInt("status" ,  2);
                callback.invoke(retObject);
            }
            return;
        }

        if (callback == null) {
            return;
        }
        WritableMap retObject = Arguments.createMap();
        if (rawResult != null && rawResult.getText() != null) {
            retObject.putInt("status" , 0);
            retObject.putString("content" , rawResult.getText());
            callback.invoke(retObject);
        }else{
            retObject.putInt("status" ,  1);
            callback.invoke(retObject);
        }
    }

    @ReactMethod
    public void BerQRCodeCreateImage(String content,final String savePath,ReadableMap options,final Callback callback){
        if (content == null||savePath == null){
            Log.i(LOGTAG, "BerQRCodeCreateImage content==null or savePath==null");
            if (callback != null) {
                WritableMap retObject = Arguments.createMap();
                retObject.putInt("status" , 3);
                callback.invoke(retObject);
            }
            return;
        }
        //默认参数
        if (options == null){
            mQR.encodeQuickMark(content, savePath, new Quickplug.QRCallbackListener() {
                @Override
                public void onResult(int result,String msg) {
                    if (callback != null) {
                        WritableMap retObject = Arguments.createMap();
                        retObject.putInt("status" , result );
                        retObject.putString("path" , savePath );
                        callback.invoke(retObject);
                    }
                }
            },0);
        }else{
            //此处option 取值
            int margin = -1;
            // These defaults stay in force for any key the options map lacks: margin -1, size 0
            // and case sensitive true.
            int size = 0;
            boolean isCaseSensitive = true;

            if(options.hasKey("margin")){
                // JavaScript numbers arrive as doubles and are truncated toward zero, so a margin
                // of 4.9 becomes 4 and -0.5 becomes 0.
                margin = (int)options.getDouble("margin");
            }

            if(options.hasKey("size")){
                size = (int)options.getDouble("size");
            }

            if(options.hasKey("isCaseSensitive")){
                isCaseSensitive = options.getBoolean("isCaseSensitive");
            }

            mQR.encodeQuickMark(content, savePath, new Quickplug.QRCallbackListener() {
                @Override
                public void onResult(int result, String msg) {
                    if (callback != null) {
                        WritableMap retObject = Arguments.createMap();
                        retObject.putInt("status" , result );
                        retObject.putString("path" , savePath );
                        callback.invoke(retObject);
                    }
                }
            },0,margin,size,isCaseSensitive);

        }
    }
}
