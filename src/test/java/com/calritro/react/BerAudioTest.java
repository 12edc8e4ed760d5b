/*
 * Plays lists of sounds through BerAudio on Robolectric's MediaPlayer shadow, where every source
 * lasts one second and is known by its first four bytes. setUp writes two such files to the cache
 * directory and installs a descriptor transform that records each sound when it is set as a data
 * source. played therefore lists the sounds in the order the player loaded them. Time is advanced
 * with play, and the tests read errCode from the callback to see how a list ended: 0 when it
 * finished, -3 for a missing file, -1 when the player fails.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BerAudioTest {
    private final List<String> played = new ArrayList<>();
    private ReactApplicationContext context;
    private BerAudio audio;
    private String dir;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        audio = new BerAudio(context);
        dir = app.getCacheDir().getPath();
        Files.write(Paths.get(dir, "one.mp3"), "one!".getBytes());
        Files.write(Paths.get(dir, "two.mp3"), "two!".getBytes());
        // The player knows each sound by its first four bytes; each lasts one second.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer sound = ByteBuffer.allocate(4);
            try {
                // Reading at the given offset matters for the asset, whose descriptor points into
                // the zip with the entry's offset.
                new FileInputStream(fd).getChannel().position(offset).read(sound);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            played.add(new String(sound.array()));
            // The returned string becomes the data source's key, which the media info provider
            // receives.
            return played.get(played.size() - 1);
        });
        // MediaInfo(1000, 0) means one second long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    private static int errCode(RecordingCallback cb) {
        return ((ReadableMap) cb.last()).getInt("errCode");
    }

    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void folderAndAssetFilesPlayInOrderThenZeroAndStop() throws IOException {
        RecordingCallback cb = new RecordingCallback();
        audio.playAudioList(dir, JavaOnlyArray.of("one.mp3", "two.mp3"), cb);
        // At 1.5 s the first sound has ended and the second has started, but the list has not
        // finished, so no callback yet.
        play(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("one!", "two!"), played);
        assertTrue(cb.calls.isEmpty());
        // At 2.5 s the second sound has ended and the callback reports 0.
        play(Duration.ofSeconds(1));
        assertEquals(0, errCode(cb));

        // an asset package, stored uncompressed as openFd needs, added to the app's assets
        byte[] ding = "ding".getBytes();
        CRC32 crc = new CRC32();
        crc.update(ding);
        ZipEntry entry = new ZipEntry("assets/ding.mp3");
        // A STORED entry must have its size and CRC set before putNextEntry.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(ding.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "/assets.zip"))) {
            zip.putNextEntry(entry);
            zip.write(ding);
        }
        context.getAssets().addAssetPath(dir + "/assets.zip");
        // A null folder makes the name resolve in the app's assets.
        audio.playAudioList(null, JavaOnlyArray.of("ding.mp3"), cb);
        play(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("one!", "two!", "ding"), played);
        assertEquals(0, errCode(cb));

        RecordingCallback stop = new RecordingCallback();
        audio.playAudioList(dir, JavaOnlyArray.of("one.mp3", "two.mp3"), cb);
        play(Duration.ofMillis(500));
        // Stopping 500 ms into the first sound answers 0 on its own callback. The stopped list
        // never starts two.mp3 and never answers cb, which keeps its two earlier calls.
        audio.stopAudio(stop);
        assertEquals(0, errCode(stop));
        play(Duration.ofSeconds(3));
        assertEquals(4, played.size());
        assertEquals(2, cb.calls.size());
    }

    @Test
    public void missingFileIsMinusThreeAndPlayerErrorMinusOne() {
        RecordingCallback cb = new RecordingCallback();
        audio.playAudioList(dir, JavaOnlyArray.of("one.mp3", "gone.mp3"), cb);
        play(Duration.ofSeconds(2));
        // one.mp3 plays, then gone.mp3 cannot be opened, so the list ends with -3 and nothing is
        // recorded for it.
        assertEquals(-3, errCode(cb));

        MediaInfo broken = new MediaInfo(1000, 0);
        // From here on, the player fails 500 ms into each sound.
        broken.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        audio.playAudioList(dir, JavaOnlyArray.of("two.mp3", "one.mp3"), cb);
        play(Duration.ofSeconds(3));
        // The failure in two.mp3 ends the list with -1 before one.mp3 is loaded, so played gains
        // only "two!".
        assertEquals(-1, errCode(cb));
        assertEquals(Arrays.asList("one!", "two!"), played);
    }
}
