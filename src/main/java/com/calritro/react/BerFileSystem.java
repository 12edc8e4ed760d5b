/*
 * Exposes one React Native call that makes sure the app's own folder exists under the storage root
 * from InnerTools.GetSDCardPath and passes that folder's absolute path back through the callback.
 */
package com.calritro.react;

import android.app.Activity;

import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class BerFileSystem extends ReactContextBaseJavaModule{

    private ReactApplicationContext mReactContext;
    private Activity mActivity;

    private static final String TAG = LogUtil.makeLogTag(BerFileSystem.class);

    public BerFileSystem(ReactApplicationContext reactContext, Activity act){
        super(reactContext);
        mActivity = act;
        mReactContext = reactContext;
    }

    @Override
    public String getName(){
        return "BerFileSystem";
    }


    /**
     * 获取apk的根文档路径
     * @param callback
     */
    @ReactMethod
    public void getRootPath(Callback callback){
        String sdPath = InnerTools.GetSDCardPath(mActivity);
        File f = new File(sdPath+"/"+mActivity.getPackageName());
        if (!f.exists() || !f.isDirectory()){
            f.mkdirs();
        }
        // The callback gets the path whether or not the folder exists at this point. The trailing
        // slash lets callers append a file name directly.
        callback.invoke(f.getAbsolutePath()+"/");
    }

}
