/*
 * Checks that LogCollector uploads stored crash reports and BerLog runtime logs to a local stub
 * LogServer, which saves each accepted request in the received folder. Each test seeds files
 * through LogFileStorage or runtimeLog, points the crash and log URLs at the stub, and calls
 * upload. upload runs the collector and then drains the background loopers, so the results can be
 * checked right away. The tests cover send order and deletion, keeping files the server did not
 * take, and holding logs back on a mobile network when the log's upload net type is 1.
 */
package com.calritro.crash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calritro.react.BerLog;
import com.calritro.tools.InnerTools;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    /**
     * A crash report as stored on disk, with one "key:value" line per field, each ending in CRLF.
     * The first test expects only the lines up to crashMD5 as form fields and the whole text as
     * the uploaded file.
     */
    private static final String CRASH = "platform:Android\r\nuseId:\r\nphoneModel:x y\r\ncrashDate:2024-05-01 10:00:00\r\n"
            + "jsVersion:1.0.0\r\ncrashMD5:abc\r\ngitVersion:17d0\r\nexception:java.lang.IllegalStateException: boom\r\n"
            + "crashDump:{java.lang.IllegalStateException: boom\r\n\tat a.B.c(B.java:1)\r\n}\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private LogServer server;
    private File received;
    private String base;

    @Before
    public void setUp() throws Exception {
        // a new process for each test: UploadLogManager keeps the application of its first use
        Field instance = UploadLogManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object; clearing it lets the next
        // use start from this test's application.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        received = tmp.newFolder("received");
        // Received requests land under the received folder, and the names the tests assert, such
        // as 0001-app, pair the arrival number with the request path.
        server = new LogServer(0, received);
        server.start();
        // base uses the port the started server reports, so every URL built from it reaches this
        // server; the second test rebuilds it after starting a new server.
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes a runtime log through BerLog, as a previous run of the app left it. */
    private File runtimeLog(int uploadNetType) {
        ReactApplicationContext context = new ReactApplicationContext(app);
        BerLog log = new BerLog(context);
        // Only uploadNetType varies between tests: it is 1 in the Wi-Fi test and 0 elsewhere.
        log.setLogSwitch(10, true, 24, uploadNetType, null);
        log.Logger("2024-05-01 10:00:00", "d", "hello");
        context.onHostDestroy(); // closes the file
        // The path must be built before CURRENT_LOG_FILENAME is cleared below, since only that
        // name points at the file just written.
        File file = new File(InnerTools.GetSDCardPath(app) + "/" + app.getPackageName() + "/Log/" + BerLog.CURRENT_LOG_FILENAME);
        assertEquals(null, LogFileStorage.getInstance(app).getUploadLogFile()); // the open file waits
        BerLog.CURRENT_LOG_FILENAME = null; // the next start
        return file;
    }

    private void upload(String crashUrl, String logUrl) {
        LogCollector.init(app, crashUrl, logUrl);
        LogCollector.upload(false);
        // Robolectric does not run tasks queued on background loopers unless they are idled, so
        // each non-main looper is drained here to let the upload finish before the caller asserts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    private String[] received() {
        // File.list gives no fixed order; sorting makes the numbered prefixes read in arrival
        // order.
        String[] names = received.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void crashFilesGoFirstThenLogsAndEachAcceptedFileIsDeleted() throws Exception {
        LogFileStorage storage = LogFileStorage.getInstance(app);
        // One crash report is saved to the SD card and a later-dated one to internal storage, so
        // two crash uploads come before the log.
        storage.saveLogFile2SDcard(CRASH, true, "crash-2024-05-01-100000-000.log");
        storage.saveLogFile2Internal(CRASH, "crash-2024-05-02-100000-000.log");
        File log = runtimeLog(0);
        byte[] logBytes = Files.readAllBytes(log.toPath());

        upload(base + "/app", base + "/funcLog");

        // Both crash files reach /app before the runtime log reaches /funcLog, and the numbering
        // shows that order.
        assertArrayEquals(new String[]{"0001-app", "0002-app", "0003-funcLog"}, received());
        String fields = new String(Files.readAllBytes(new File(received, "0001-app/fields.txt").toPath()), "UTF-8");
        // Only the header lines through crashMD5 become form fields, each "key:value" turned into
        // "key=value" with a plain newline; gitVersion, exception and crashDump are not among
        // them.
        assertEquals("platform=Android\nuseId=\nphoneModel=x y\ncrashDate=2024-05-01 10:00:00\njsVersion=1.0.0\ncrashMD5=abc\n", fields);
        // The first crash upload also carries the report file byte for byte under its own file
        // name.
        assertEquals(CRASH, new String(Files.readAllBytes(new File(received, "0001-app/crash-2024-05-01-100000-000.log").toPath()), "UTF-8"));
        fields = new String(Files.readAllBytes(new File(received, "0003-funcLog/fields.txt").toPath()), "UTF-8");
        // Runtime log uploads add their own fields, among them logCreateDate and the app's package
        // name.
        assertTrue(fields, fields.contains("\nlogCreateDate=") && fields.contains("packageName=com.calritro.tinyshop\n"));
        assertArrayEquals(logBytes, Files.readAllBytes(new File(received, "0003-funcLog/" + log.getName()).toPath()));
        // Every accepted file is deleted: no crash report is left to upload and the log file is
        // gone.
        assertEquals(null, storage.getUploadCrashLogFile());
        assertFalse(log.exists());
    }

    @Test
    public void refusedOrUnreachableFilesAreKeptForTheNextPass() throws Exception {
        LogFileStorage storage = LogFileStorage.getInstance(app);
        storage.saveLogFile2SDcard(CRASH, true, "crash-2024-05-01-100000-000.log");
        File log = runtimeLog(0);
        // With the server stopped, the requests cannot connect, so both files must still be there
        // afterwards.
        server.stop();
        upload(base + "/app", base + "/funcLog");
        assertTrue(storage.getUploadCrashLogFile() != null && log.exists());

        // A new server gets a new port, so base is rebuilt before the next pass.
        server = new LogServer(0, received);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        // The stub does not accept /nothing, so only the crash report goes through and is deleted,
        // while the log stays for a later pass.
        upload(base + "/app", base + "/nothing");
        assertArrayEquals(new String[]{"0001-app"}, received());
        assertEquals(null, storage.getUploadCrashLogFile());
        assertTrue(log.exists());

        // Pointing the log URL back at /funcLog sends the kept log as the second request to this
        // server.
        upload(base + "/app", base + "/funcLog");
        assertArrayEquals(new String[]{"0001-app", "0002-funcLog"}, received());
        assertFalse(log.exists());
    }

    @Test
    public void logsWaitForWifiWhenTheUploadNetTypeIs1() throws Exception {
        LogFileStorage.getInstance(app).saveLogFile2SDcard(CRASH, true, "crash-2024-05-01-100000-000.log");
        File log = runtimeLog(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // With a mobile network active, the crash report is still sent but the log is held back.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        upload(base + "/app", base + "/funcLog");
        assertArrayEquals(new String[]{"0001-app"}, received());
        assertTrue(log.exists());

        // Once Wi-Fi is the active network, the next pass sends the held log.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        upload(base + "/app", base + "/funcLog");
        assertArrayEquals(new String[]{"0001-app", "0002-funcLog"}, received());
        assertFalse(log.exists());
    }
}
