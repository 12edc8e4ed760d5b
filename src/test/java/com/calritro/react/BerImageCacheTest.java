/*
 * Checks that BerImageCache fetches a remote image once, stores it under the MD5 of its URL in the
 * cache_image folder, and afterwards answers from that file even with the server stopped. The
 * first three getImage calls answer asynchronously, so each is followed by a wait on the callback
 * count; the calls after peer.stop() are asserted at once, so those answer synchronously.
 */
package com.calritro.react;

import static org.junit.Assert.*;

import android.app.Activity;

import com.calritro.UpdatePeer;
import com.calritro.tools.InnerTools;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BerImageCacheTest {

    @Test
    public void imageIsDownloadedOnceUnderItsMd5NameThenServedFromDisk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BerImageCache cache = new BerImageCache(new ReactApplicationContext(activity.getApplication()), activity);
        File dir = new File(InnerTools.GetSDCardPath(activity) + "/com.calritro.tinyshop/cache_image");
        UpdatePeer peer = new UpdatePeer();
        String png = peer.put("/img/a.png", new byte[]{1, 2, 3});
        String noExtension = peer.put("/img/photo", new byte[]{4});
        RecordingCallback cb = new RecordingCallback();

        cache.getImage(png, cb);
        UpdatePeer.await(() -> cb.calls.size() == 1);
        File file = new File(dir, InnerTools.getMD5(png) + ".png");
        assertEquals(file.getPath(), cb.last());
        assertEquals(3, file.length());
        cache.getImage(noExtension, cb);
        UpdatePeer.await(() -> cb.calls.size() == 2);
        // A URL whose last segment has no extension is saved with ".jpg", while "/img/a.png" kept
        // its ".png".
        assertEquals(new File(dir, InnerTools.getMD5(noExtension) + ".jpg").getPath(), cb.last());
        cache.getImage(peer.url("/img/missing.png"), cb);
        UpdatePeer.await(() -> cb.calls.size() == 3);
        // A path the server has nothing for is answered with null rather than a file path.
        assertNull(cb.last());
        peer.stop();

        // The peer is stopped, so this path can only come from the file saved by the first call.
        cache.getImage(png, cb);
        assertEquals(file.getPath(), cb.last());
        cache.isImageExist(png, cb);
        assertEquals(file.getPath(), cb.last());
        cache.removeImage(png, cb);
        assertEquals(true, cb.last());
        cache.isImageExist(png, cb);
        assertNull(cb.last());
        // A string with no dot in it is answered with null.
        cache.getImage("nodot", cb);
        assertNull(cb.last());
    }
}
