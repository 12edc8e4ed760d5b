/*
 * Keeps a disk cache of downloaded images for React Native in a cache_image folder under the app's
 * storage directory, created in the constructor. Each URL maps to a file named by the MD5 of the
 * URL plus its extension. getImage, removeImage and isImageExist all derive that name the same
 * way, so they must change together. On a cache miss, getImage downloads the image through
 * HttpUtil and reports the local path.
 */
package com.calritro.react;

import android.app.Activity;

import com.calritro.tools.InnerTools;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class BerImageCache extends ReactContextBaseJavaModule{

    private File cache;
    private Object[] undefined = new Object[0];

    public BerImageCache(ReactApplicationContext reactContext, Activity act){
        super(reactContext);
        String sdPath = InnerTools.GetSDCardPath(act);
        cache = new File(sdPath+"/"+act.getPackageName()+"/cache_image");
        if (!cache.exists() || !cache.isDirectory())
            cache.mkdirs();
    }

    @Override
    public String getName(){
        return "BerImageCache";
    }

    @ReactMethod
    public void getImage(String url,final Callback callback){

        try{

            if (url == null){
                callback.invoke(undefined);
                return;
            }

            String end = url.substring(url.lastIndexOf("."));
            String filename;
            if (end != null && end.length() <= 5)
                filename = InnerTools.getMD5(url) + end;
            else
                filename = InnerTools.getMD5(url) + ".jpg";
            File f = new File(cache,filename);
            // A hit returns at once, without checking the file's age or size.
            if (f.exists()){
                callback.invoke(f.getPath());
                return;
            }

            // The download writes straight to the cache file f, and the callback receives whatever
            // path onFinish is given.
            HttpUtil.HttpDownLoadFile(url, f, new HttpCallbackListener() {
                @Override
                public void onFinish(String filePath) {
                    callback.invoke(filePath);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    callback.invoke(undefined);
                }
            });

        }catch(Exception e){
            e.printStackTrace();
            callback.invoke(undefined);
        }

    }

    @ReactMethod
    public void removeImage(String url, Callback callback){

        try{
            // 与getImage保持一致的缓存文件名
            String end = url.substring(url.lastIndexOf("."));
            String filename = InnerTools.getMD5(url) + (end.length() <= 5 ? end : ".jpg");
            File f = new File(cache,filename);

            if (f.exists()){
                // Reports the delete result. A file that is already absent counts as removed and
                // reports true, while any exception, including one from a null url, reports false.
                callback.invoke(f.delete());
            }
            else {
                callback.invoke(true);
            }

        }catch(Exception e){
            callback.invoke(false);
        }
    }


    @ReactMethod
    public void isImageExist(String url, Callback callback){

        try{
            // 与getImage保持一致的缓存文件名
            String end = url.substring(url.lastIndexOf("."));
            String filename = InnerTools.getMD5(url) + (end.length() <= 5 ? end : ".jpg");
            File f = new File(cache,filename);

            // Only checks presence; this call never starts a download.
            if (f.exists()){
                callback.invoke(f.getPath());
            }
            else {
                callback.invoke(undefined);
            }

        }catch(Exception e){
            callback.invoke(undefined);
        }

    }

}
