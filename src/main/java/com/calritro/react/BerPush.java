/*
 * Forwards push registration data from React Native to ServiceManager.updateAppInfo as small JSON
 * strings. Each string carries either a tag or a user ID, plus fixed AppID and childAppList
 * fields. Each call then reports status 1 to an optional callback once updateAppInfo returns.
 */
package com.calritro.react;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.elderen.client.ServiceManager;
import org.json.JSONObject;

public class BerPush extends ReactContextBaseJavaModule{

    private ReactApplicationContext mReactContext;
    private Activity mActivity;

    public BerPush(ReactApplicationContext reactContext, Activity act){
        super(reactContext);
        mReactContext = reactContext;
        mActivity = act;
    }

    @Override
    public String getName(){
        return "BerPush";
    }

    @ReactMethod
    public void setPushTag(String tag, Callback callback){

        // 转义传入的值，避免破坏JSON结构
        String info = "{\"Tag\":"+JSONObject.quote(String.valueOf(tag))+", \"AppID\":\"101\",\"childAppList\":101}";
        ServiceManager.updateAppInfo(mReactContext, info);
        if(callback != null){
            WritableMap map = Arguments.createMap();
            map.putInt("status", 1);
            callback.invoke(map);
        }
    }

    @ReactMethod
    public void setPushUserID(int userType,String userID,Callback callback){
        // userType is placed inside quotes, so 3 becomes "UserType":"3", a JSON string rather than
        // a number. userID gets the same null handling as the tag.
        String info = "{\"UserType\":\""+userType+"\",\"UserID\":"+JSONObject.quote(String.valueOf(userID))+", \"AppID\":\"101\",\"childAppList\":101}";
        ServiceManager.updateAppInfo(mReactContext, info);
        if(callback != null){
            WritableMap map = Arguments.createMap();
            map.putInt("status", 1);
            callback.invoke(map);
        }
    }
}
