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
public class BerFileSystemTest {
    private Activity activity;
    private ReactApplicationContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
    }

    @Test
    public void rootPathIsThePackageFolderAndExists() {
        RecordingCallback cb = new RecordingCallback();
        new BerFileSystem(context, activity).getRootPath(cb);
        String path = (String) cb.last();
        assertEquals(true, path.endsWith("/com.calritro.tinyshop/"));
        assertEquals(true, new File(path).isDirectory());
    }
}
