/*
 * A started service that speaks each intent's text once and then stops itself for that start.
 */
package com.calritro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.tts.client.SpeechSynthesizer;
import com.calritro.tools.LogUtil;
import com.calritro.tts.BaiduTTS;

/**
 * Speaks the text of a pushed message (the "AudioMessage" extra) through the speech synthesizer.
 */
public class AudioService extends Service {
    private static final String TAG = LogUtil.makeLogTag(AudioService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra("AudioMessage");
        if (text != null) {
            // The synthesizer is set up through BaiduTTS before every speak call.
            BaiduTTS.initialBaiduTTS(this);
            // The utterance id includes startId so each request gets its own id; the result code
            // is only logged.
            int ret = SpeechSynthesizer.getInstance().speak(text, "AudioService" + startId);
            Log.d(TAG, "speak " + text + ": " + ret);
        }
        // stopSelf(startId) does not stop the service if a newer start has come in;
        // START_NOT_STICKY means no restart after the system kills it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
