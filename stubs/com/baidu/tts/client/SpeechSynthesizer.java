// Stand-in for Baidu TTS's SpeechSynthesizer: hands the text on to android.speech.tts.TextToSpeech; see README.
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpeechSynthesizer {
    /** No engine yet: setContext has not run. */
    private static final int ERROR_NO_ENGINE = -1;
    /** The platform engine refused the text. */
    private static final int ERROR_SPEAK = -2;
    /** The platform engine failed to start. */
    private static final int ERROR_ENGINE_FAILED = -3;

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    private Context context;
    private TextToSpeech tts;
    private SpeechSynthesizerListener listener;
    /** Utterances queued and not yet done, in order, kept so that resume can speak them again. */
    private final Map<String, String> pending = new LinkedHashMap<>();
    private boolean paused;
    /** The engine has said it is ready; until then utterances wait in pending. */
    private boolean ready;
    /** The engine has said it could not start. */
    private boolean failed;

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    /** Binds the platform engine to the application of context (again when the application changed). */
    public synchronized void setContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (tts != null && app == this.context) {
            return;
        }
        if (tts != null) {
            tts.shutdown();
        }
        this.context = app;
        pending.clear();
        paused = false;
        ready = false;
        failed = false;
        tts = new TextToSpeech(app, this::onInit);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                SpeechSynthesizerListener l = listener;
                if (l != null) {
                    l.onSynthesizeStart(id);
                    l.onSpeechStart(id);
                }
            }

            @Override
            public void onDone(String id) {
                synchronized (SpeechSynthesizer.this) {
                    pending.remove(id);
                }
                SpeechSynthesizerListener l = listener;
                if (l != null) {
                    l.onSynthesizeFinish(id);
                    l.onSpeechFinish(id);
                }
            }

            @Override
            public void onError(String id) {
                onError(id, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String id, int code) {
                synchronized (SpeechSynthesizer.this) {
                    pending.remove(id);
                }
                SpeechSynthesizerListener l = listener;
                if (l != null) {
                    l.onError(id, new SpeechError(code, "TextToSpeech error " + code));
                }
            }
        });
    }

    private synchronized void onInit(int status) {
        android.util.Log.i("SpeechSynthesizer", "engine init " + status);
        ready = status == TextToSpeech.SUCCESS;
        failed = !ready;
        if (ready && !paused && tts != null) {
            for (Map.Entry<String, String> e : pending.entrySet()) {
                say(e.getValue(), e.getKey());
            }
        }
    }

    /** 0 while the engine exists and has not failed (it may still be starting), else an error code. */
    public synchronized int initTts() {
        return tts == null ? ERROR_NO_ENGINE : failed ? ERROR_ENGINE_FAILED : 0;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public synchronized int speak(String text, String utteranceId) {
        if (tts == null || failed) {
            return initTts();
        }
        pending.put(utteranceId, text);
        return paused || !ready ? 0 : say(text, utteranceId);
    }

    /** The platform engine cannot pause: it stops, and resume speaks the unfinished utterances again. */
    public synchronized int pause() {
        if (tts == null) {
            return ERROR_NO_ENGINE;
        }
        paused = true;
        return tts.stop() == TextToSpeech.SUCCESS ? 0 : ERROR_SPEAK;
    }

    public synchronized int resume() {
        if (tts == null) {
            return ERROR_NO_ENGINE;
        }
        int ret = 0;
        if (paused) {
            paused = false;
            if (ready) {
                for (Map.Entry<String, String> e : pending.entrySet()) {
                    ret = Math.min(ret, say(e.getValue(), e.getKey()));
                }
            }
        }
        return ret;
    }

    public synchronized int stop() {
        if (tts == null) {
            return ERROR_NO_ENGINE;
        }
        pending.clear();
        paused = false;
        return tts.stop() == TextToSpeech.SUCCESS ? 0 : ERROR_SPEAK;
    }

    private int say(String text, String utteranceId) {
        return tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) == TextToSpeech.SUCCESS ? 0 : ERROR_SPEAK;
    }
}
