/*
 * Checks that BerLog saves its switch in BERLOG_SWITCH.cfg, a CRLF key=value file under the
 * package folder, that fresh instances read the level back from it, and that Logger appends to a
 * log file headed by device and app details. setLogSwitch takes the level, whether to write to
 * file, a lifetime in hours and an upload net type, and getLogLevel answers synchronously. An
 * expired or zero lifetime, or a missing file, reads as level 0.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calritro.tools.InnerTools;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BerLogTest {
    private ReactApplicationContext context;
    private File cfg;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        // The folder is created up front so that writeCfg can create the file before any BerLog
        // has run.
        File root = new File(InnerTools.GetSDCardPath(app), app.getPackageName());
        root.mkdirs();
        cfg = new File(root, "BERLOG_SWITCH.cfg");
    }

    private int level(BerLog log) {
        RecordingCallback cb = new RecordingCallback();
        log.getLogLevel(cb);
        return (Integer) cb.last();
    }

    private void writeCfg(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(cfg)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void switchIsSavedAndLoggerWritesTheFileWithItsHeader() throws Exception {
        BerLog log = new BerLog(context);
        log.setLogSwitch(9, true, 24, 1, null);
        assertEquals(9, level(log));
        String conf = new String(Files.readAllBytes(cfg.toPath()), "UTF-8");
        // The deadline is saved as a formatted timestamp, and level 9 is saved as LOG_TYPE=w.
        assertTrue(conf, conf.matches("LOG_DEADLINE=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\nLOG_SWITCH=true\r\n"
                + "LOG_WRITE_TO_FILE=true\r\nLOG_TYPE=w\r\nLOG_UPLOADNETTYPE=1\r\n"));
        assertEquals(9, level(new BerLog(context)));
        assertEquals(1, BerLog.getLogUploadNetType(context));

        log.Logger("2024-05-01 10:00:00", "w", "hello");
        File file = new File(cfg.getParentFile(), "Log/" + BerLog.CURRENT_LOG_FILENAME);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("platform:Android", lines.get(0));
        assertTrue(lines.contains("appVersion:3.2.4"));
        assertTrue(lines.contains("packageName:com.calritro.tinyshop"));
        // Index 6, the seventh header line, holds the creation date; the entry itself is the last
        // line, in the form "time type:msg".
        assertTrue(lines.get(6).startsWith(BerLog.LOG_CREATE_DATE + ":"));
        assertEquals("2024-05-01 10:00:00 w:hello", lines.get(lines.size() - 1));

        log.setLogSwitch(9, false, 24, 1, null); // file writing off, then logging off
        log.Logger("2024-05-01 10:00:01", "w", "console only");
        log.setLogSwitch(0, true, 24, 1, null);
        log.Logger("2024-05-01 10:00:02", "w", "off");
        // Neither the console-only call nor the call at level 0 adds a line, so the file still
        // matches its earlier contents.
        assertEquals(lines, Files.readAllLines(file.toPath()));
    }

    @Test
    public void levelsAreReadBackFromTheConfig() throws Exception {
        BerLog log = new BerLog(context);
        // Each pair is a saved level and the level read back: 8, 9 and 10 round-trip, 5 reads as
        // 10, and 0 stays 0.
        int[][] savedAndRead = {{8, 8}, {9, 9}, {10, 10}, {5, 10}, {0, 0}};
        for (int[] c : savedAndRead) {
            log.setLogSwitch(c[0], false, 24, 0, null);
            assertEquals(c[1], level(new BerLog(context)));
        }
        writeCfg("LOG_DEADLINE=2999-01-01 00:00:00\r\nLOG_SWITCH=true\r\n");
        // A config with a future deadline and LOG_SWITCH=true but no LOG_TYPE reads as level 10.
        assertEquals(10, level(new BerLog(context)));
        writeCfg("LOG_UPLOADNETTYPE=wifi\r\n");
        // A net type that is not a number reads as 0.
        assertEquals(0, BerLog.getLogUploadNetType(context));
        cfg.delete();
        assertEquals(0, level(new BerLog(context)));
        assertEquals(0, BerLog.getLogUploadNetType(context));
    }

    @Test
    public void expiredDeadlineTurnsLoggingOff() throws Exception {
        writeCfg("LOG_DEADLINE=2000-01-01 00:00:00\r\nLOG_SWITCH=true\r\nLOG_TYPE=e\r\nLOG_UPLOADNETTYPE=1\r\n");
        assertEquals(0, level(new BerLog(context)));
        String conf = new String(Files.readAllBytes(cfg.toPath()), "UTF-8");
        // Reading an expired config rewrites it with LOG_SWITCH=false and keeps the other keys,
        // such as LOG_UPLOADNETTYPE=1.
        assertTrue(conf, conf.contains("LOG_SWITCH=false\r\n") && conf.contains("LOG_UPLOADNETTYPE=1\r\n"));

        BerLog log = new BerLog(context);
        // A lifetime of 0 hours expires at once, so the level reads 0 straight after being set to
        // 10.
        log.setLogSwitch(10, true, 0, 0, null);
        assertEquals(0, level(log));
    }
}
