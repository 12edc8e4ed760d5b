/*
 * Checks that BerStorage values written by one instance are read by a new instance on the same
 * context, and that a missing key answers with the given default. Empty or null keys are refused
 * with false. BerFileSystem's root path must end in the package folder and exist as a directory.
 * Each call answers synchronously through the callback.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BerStorageTest {
    private Activity activity;
    private ReactApplicationContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
    }

    @Test
    public void valuesAreKeptAcrossModuleInstances() {
        RecordingCallback cb = new RecordingCallback();
        BerStorage storage = new BerStorage(context);
        storage.putString("user", "alice", cb);
        assertEquals(true, cb.last());
        storage.putInt("visits", 3, cb);
        assertEquals(true, cb.last());

        BerStorage again = new BerStorage(context);
        again.getString("user", "none", cb);
        assertEquals("alice", cb.last());
        again.getInt("visits", 0, cb);
        // The value stored with putInt comes back as the integer 3, not as a string.
        assertEquals(3, cb.last());
        again.getString("missing", "none", cb);
        assertEquals("none", cb.last());
    }

    @Test
    public void emptyKeyIsRefused() {
        RecordingCallback cb = new RecordingCallback();
        BerStorage storage = new BerStorage(context);
        storage.putString("", "x", cb);
        assertEquals(false, cb.last());
        storage.putString(null, "x", cb);
        assertEquals(false, cb.last());
    }

    @Test
    public void rootPathIsThePackageFolderAndExists() {
        RecordingCallback cb = new RecordingCallback();
        new BerFileSystem(context, activity).getRootPath(cb);
        String path = (String) cb.last();
        // The returned path ends with a slash after the package folder name.
        assertEquals(true, path.endsWith("/com.calritro.tinyshop/"));
        assertEquals(true, new File(path).isDirectory());
    }
}
