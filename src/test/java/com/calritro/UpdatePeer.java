package com.calritro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.UpdateServer;

/** The update server of stubs/stubserver on a free loopback port, serving a temporary folder. */
public class UpdatePeer {
    public final File folder = Files.createTempDirectory("served").toFile();
    private final UpdateServer server = UpdateServer.start(0, folder);

    public UpdatePeer() throws IOException {
    }

    /** Serves data at path ("/..."); returns its URL. */
    public String put(String path, byte[] data) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until done holds, 20 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
