package com.calritro.tts;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;

/**
 * Sets up the speech synthesizer singleton: once at app start, and again by the JS module's init,
 * which also hands it the listener for progress events.
 */
public class BaiduTTS {
    public static void initialBaiduTTS(Context context) {
        SpeechSynthesizer.getInstance().setContext(context);
    }

    /** Returns {code, description}; code is a decimal string, "0" on success. */
    public static String[] initialTts(Context context, SpeechSynthesizerListener listener) {
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(context);
        synthesizer.setSpeechSynthesizerListener(listener);
        int ret = synthesizer.initTts();
        return new String[]{String.valueOf(ret), ret == 0 ? "成功" : "失败"};
    }
}
