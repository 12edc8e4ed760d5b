package com.calritro.tools;

import android.net.Uri;

import com.facebook.react.bridge.Callback;

/**
 * A pending crop request: the JS callback and what the crop must produce.
 */
public class CallbackInfo {

    public Callback callback;
    public int width;
    public int height;
    public boolean bAddGps;
    public String savepath;
    public Uri savepathtempuri;

    public CallbackInfo(Callback callback) {
        this.callback = callback;
    }
}
