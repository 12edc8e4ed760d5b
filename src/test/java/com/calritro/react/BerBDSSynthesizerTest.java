/*
 * Runs BerBDSSynthesizer on Robolectric's TextToSpeech shadow through one utterance and the pause,
 * resume and cancel calls. speakSentence answers at once, but the text reaches the engine only
 * after its init listener reports success. Progress then arrives as BerBDSSynthesizerEvent
 * messages in the ReactNativeJS log, each carrying the utterance id and a status.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BerBDSSynthesizerTest {
    @Test
    public void speaksThroughThePlatformAndReportsProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        BerBDSSynthesizer tts = new BerBDSSynthesizer(context);
        RecordingCallback cb = new RecordingCallback();

        tts.init(null, cb);
        assertEquals(0, ((ReadableMap) cb.last()).getInt("code"));
        tts.speakSentence("你好", "u1", null, cb);
        assertEquals("{\"code\":0,\"desc\":\"成功\",\"utteranceId\":\"u1\"}", cb.last().toString());
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(null, shadowOf(engine).getLastSpokenText()); // held until the engine is ready
        // Firing the init listener by hand releases the held sentence to the engine.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("你好", shadowOf(engine).getLastSpokenText());

        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> statuses = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            assertTrue(item.msg, item.msg.startsWith("emit BerBDSSynthesizerEvent ") && item.msg.contains("\"u1\""));
            // Keeps only the digits after "status": in each event, so {"status":3,...} yields 3.
            statuses.add(Integer.parseInt(item.msg.replaceAll(".*\"status\":(\\d+).*", "$1")));
        }
        // The events arrive with statuses 1, 3, 2, 4, and the status query afterwards reports 2.
        assertEquals("[1, 3, 2, 4]", statuses.toString());
        tts.getSynthesizerStatus(null, cb);
        assertEquals(2, ((ReadableMap) cb.last()).getInt("status"));

        // Pausing stops the engine. Pause, resume and cancel each answer status 0, and after
        // cancel the reported status is 6.
        tts.pause(null, cb);
        assertEquals(0, ((ReadableMap) cb.last()).getInt("status"));
        assertTrue(shadowOf(engine).isStopped());
        tts.resume(null, cb);
        assertEquals(0, ((ReadableMap) cb.last()).getInt("status"));
        tts.cancel(null, cb);
        assertEquals(0, ((ReadableMap) cb.last()).getInt("status"));
        tts.getSynthesizerStatus(null, cb);
        assertEquals(6, ((ReadableMap) cb.last()).getInt("status"));
    }
}
