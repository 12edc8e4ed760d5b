/*
 * Connects the Baidu TTS SpeechSynthesizer to React Native JavaScript as module
 * "BerBDSSynthesizer". init passes the shared listener to BaiduTTS.initialTts, after which
 * speakSentence, pause, resume and cancel act on the SpeechSynthesizer singleton and reply through
 * their callbacks. Progress arrives separately: each listener event is emitted to JS as a
 * "BerBDSSynthesizerEvent" device event carrying the utterance id and a stage number. mStatus is a
 * numeric state set both by those events and by the control methods, and getSynthesizerStatus
 * returns it.
 */
package com.calritro.react;

import android.support.annotation.Nullable;
import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.calritro.tools.LogUtil;
import com.calritro.tts.BaiduTTS;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BerBDSSynthesizer extends ReactContextBaseJavaModule {
    private static final String LOGTAG = LogUtil.makeLogTag(BerBDSSynthesizer.class);
    private ReactApplicationContext mReactContext;
    /**
     * Values as assigned here: 1 before init; 2 after init, onSpeechFinish or resume; 3 on
     * synthesis or speech start; 4 after pause; 5 on error; 6 after cancel.
     */
    private int mStatus = 1;

    /**
     * These callbacks come from the synthesizer, not from JS. Each event's status field numbers
     * the stage: 1 synthesis start, 2 synthesis finish, 3 speech start, 4 speech finish, 5 error.
     * These numbers are separate from the mStatus values.
     */
    private SpeechSynthesizerListener mListener = new SpeechSynthesizerListener() {
        @Override
        public void onSynthesizeStart(String s) {
            Log.d(LOGTAG, "onSynthesizeStart utteranceId=" + s);
            mStatus = 3;

            WritableMap params = Arguments.createMap();
            params.putInt("code", 0);
            params.putString("desc", "成功");
            params.putString("utteranceId", s);
            params.putInt("status", 1);
            sendEvent(mReactContext, "BerBDSSynthesizerEvent", params);
        }

        @Override
        public void onSynthesizeDataArrived(String s, byte[] bytes, int i) {

        }

        @Override
        public void onSynthesizeFinish(String s) {
            WritableMap params = Arguments.createMap();
            params.putInt("code", 0);
            params.putString("desc", "成功");
            params.putString("utteranceId", s);
            params.putInt("status", 2);
            sendEvent(mReactContext, "BerBDSSynthesizerEvent", params);
        }

        @Override
        public void onSpeechStart(String s) {
            Log.d(LOGTAG, "onSpeechStart utteranceId=" + s);
            mStatus = 3;

            WritableMap params = Arguments.createMap();
            params.putInt("code", 0);
            params.putString("desc", "成功");
            params.putString("utteranceId", s);
            params.putInt("status", 3);
            sendEvent(mReactContext, "BerBDSSynthesizerEvent", params);
        }

        @Override
        public void onSpeechProgressChanged(String s, int i) {
            Log.d(LOGTAG, "onSpeechProgressChanged");
        }

        @Override
        public void onSpeechFinish(String s) {
            Log.d(LOGTAG, "onSpeechFinish utteranceId=" + s);
            mStatus = 2;

            WritableMap params = Arguments.createMap();
            params.putInt("code", 0);
            params.putString("desc", "成功");
            params.putString("utteranceId", s);
            params.putInt("status", 4);
            sendEvent(mReactContext, "BerBDSSynthesizerEvent", params);
        }

        @Override
        public void onError(String s, SpeechError speechError) {
            Log.d(LOGTAG, "onError error=(" + speechError.code + ")" + speechError.description + "--utteranceId=" + s);
            mStatus = 5;

            WritableMap params = Arguments.createMap();
            params.putInt("code", 0);
            params.putString("desc", "成功");
            params.putString("utteranceId", s);
            params.putInt("status", 5);
            sendEvent(mReactContext, "BerBDSSynthesizerEvent", params);
        }
    };

    public BerBDSSynthesizer(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BerBDSSynthesizer";
    }

    /**
     * config is not read. code and desc come from the string array initialTts returns, whose first
     * element must parse as an integer or parseInt throws. mStatus becomes 2 whatever that code
     * is.
     */
    @ReactMethod
    public void init(ReadableMap config, final Callback callback) {
        String[] ret = BaiduTTS.initialTts(mReactContext, mListener);
        mStatus = 2;
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("code", Integer.parseInt(ret[0]));
            rsp.putString("desc", ret[1]);
            callback.invoke(rsp);
        }
    }

    /**
     * speak returns a result code straight away: 0 is reported as success and anything else as
     * failure. Actual speaking progress arrives later through the listener events.
     */
    @ReactMethod
    public void speakSentence(String text, String utteranceId, ReadableMap config, Callback callback) {
        SpeechSynthesizer mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        int result = mSpeechSynthesizer.speak(text, utteranceId);
        if (result < 0) {
            Log.d(LOGTAG, "error,please look up error code in doc or URL:http://yuyin.baidu.com/docs/tts/122 ");
        }
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("code", result);
            if (result == 0) {
                rsp.putString("desc", "成功");
            } else {
                rsp.putString("desc", "失败");
            }
            rsp.putString("utteranceId", utteranceId);
            callback.invoke(rsp);
        }
    }

    /**
     * Reports the last stored mStatus without querying the synthesizer.
     */
    @ReactMethod
    public void getSynthesizerStatus(ReadableMap config, Callback callback) {
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("code", 0);
            rsp.putString("desc", "成功");
            rsp.putInt("status", mStatus);
            callback.invoke(rsp);
        }
    }

    /**
     * The callback's status field holds the raw return value of pause, not an mStatus code; resume
     * and cancel follow the same pattern.
     */
    @ReactMethod
    public void pause(ReadableMap config, Callback callback){
        SpeechSynthesizer mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        int ret = mSpeechSynthesizer.pause();
        mStatus = 4;
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("status", ret);
            callback.invoke(rsp);
        }
    }

    @ReactMethod
    public void resume(ReadableMap config, Callback callback){
        SpeechSynthesizer mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        // Here mStatus is set before the synthesizer call, whereas pause and cancel set it
        // afterwards.
        mStatus = 2;
        int ret = mSpeechSynthesizer.resume();
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("status", ret);
            callback.invoke(rsp);
        }
    }

    @ReactMethod
    public void cancel(ReadableMap config, Callback callback){
        SpeechSynthesizer mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        // mStatus 6 stays until a later listener event, init or control call overwrites it.
        int ret = mSpeechSynthesizer.stop();
        mStatus = 6;
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("status", ret);
            callback.invoke(rsp);
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JS must subscribe under the event name to receive
     * it.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,params);
    }
}
