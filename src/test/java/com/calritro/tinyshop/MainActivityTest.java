/*
 * Robolectric tests of MainActivity as a React Native host. They start it through create, start
 * and resume, then check what it registers and how it handles several jobs. The checks read
 * ShadowLog output, the React context's modules and view managers, started services and dialogs.
 * The jobs covered are push messages, downloaded JS bundles, app updates, crash reports, bridge
 * utilities and permission statuses. setUp clears the sInstance singletons of CrashHandler and
 * UploadLogManager by reflection and installs a default uncaught-exception handler that collects
 * into passedOn; tearDown restores the earlier handler, so each test starts as a new process
 * would.
 */
package com.calritro.tinyshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calritro.UpdatePeer;
import com.calritro.crash.CrashHandler;
import com.calritro.crash.LogCollector;
import com.calritro.crash.UploadLogManager;
import com.calritro.map.BaiduMapShadowNode;
import com.calritro.push.PushActivity;
import com.calritro.react.BaiduMapViewManager;
import com.calritro.react.BerUtility;
import com.calritro.react.KeyboardTool;
import com.calritro.react.RecordingCallback;
import com.calritro.react.autoupdater.ReactNativeAutoUpdater;
import com.calritro.react.swiperefresh.BerSwipeRefreshLayoutManager;
import com.calritro.react.textinput.BerTextInputManager;
import com.calritro.service.DownloadService;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default handler from before the test, kept so tearDown can put it back; otherwise a
     * CrashHandler set up by MainActivity would stay in place for later tests.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Throwables that reach the handler set in setUp; the crash test expects exactly one to be
     * passed on after the CrashHandler has dealt with it.
     */
    private final List<Throwable> passedOn = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // a new process: no crash handler, uploader or React context of an earlier test
        reset(CrashHandler.class);
        reset(UploadLogManager.class);
        // Set before MainActivity starts, so any handler the activity installs on top of it finds
        // this one as the default to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Storage permission is granted by default; pushMessagesWaitForJsThenGoStraightToIt denies
        // it and then expects that no CrashHandler is installed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // NFC hardware and the NFC feature are made present, so the first test can check that the
        // activity enables NFC dispatch and disables it again on pause.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Cleared so that log() sees only the entries produced by this test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /**
     * Nulls the private static sInstance field by reflection; getDeclaredField throws
     * NoSuchFieldException if the class declares no field of that name.
     */
    private static void reset(Class<?> singleton) throws Exception {
        Field f = singleton.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, and
        // the controller is kept so tests can pause, stop, destroy or send new intents.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ReactApplicationContext reactContext() throws Exception {
        // The React instance manager sits in the private field mReactInstanceManager, which is
        // declared on MainActivity's direct superclass rather than on MainActivity.
        Field f = activity.getClass().getSuperclass().getDeclaredField("mReactInstanceManager");
        f.setAccessible(true);
        return (ReactApplicationContext) ((ReactInstanceManager) f.get(activity)).getCurrentReactContext();
    }

    private <T extends NativeModule> T module(Class<T> c) throws Exception {
        return reactContext().getNativeModule(c);
    }

    private int background() {
        Drawable d = activity.getWindow().getDecorView().getBackground();
        // A background that is not a ColorDrawable yields 0, which never equals Color.WHITE.
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    private static String log(String tag) {
        StringBuilder s = new StringBuilder();
        // Joins the messages of every entry with this tag, each followed by a newline, so a check
        // can match a whole line such as "native module X\n".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            s.append(item.msg).append('\n');
        }
        return s.toString();
    }

    private static void idleUploads() {
        // Idles every looper except the main one, which runs work the upload code has posted to
        // background loopers.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The next DownloadService start (the push service's start goes by). */
    private Intent startedDownload() {
        // Consumes the started-service queue in order, skipping other services such as the push
        // service. A later call never sees an intent an earlier call took, and null means none was
        // left.
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            if (it.getComponent().getClassName().equals(DownloadService.class.getName())) {
                return it;
            }
        }
        return null;
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs what falls due; idle(0) runs only the
        // tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startRegistersEverythingAndSetsTheAppGoing() throws Exception {
        start();
        idle(0);
        String rn = log("ReactNative");
        for (String name : ("ImagePickerManager BerStorage KeyboardTool BerImageCache BerUtility BerWeiXin "
                + "ReactNativeAutoUpdater BerAudio BerICCard BerImage BerFileSystem BerBaiduMapUtility BerCookieManager "
                + "BerPush BerQRCode BerContacts BerTIM BerBDSSynthesizer BerLog").split(" ")) {
            // Matching the full line keeps a name from passing on a longer one: "native module
            // BerImage\n" is not found inside "native module BerImageCache\n".
            assertTrue(name, rn.contains("native module " + name + "\n"));
        }
        for (String name : "BerWheelListView BerTextInput BerSwipeRefreshLayout BerBaiduMapView BerQRScanerView".split(" ")) {
            assertTrue(name, rn.contains("view manager " + name + "\n"));
        }
        // With no downloaded bundle, the asset bundle is loaded, and running the berbonb
        // application is logged right after it.
        assertTrue(rn, rn.contains("JS bundle assets://main.android.jsbundle\nRunning application berbonb"));
        assertNotNull(module(KeyboardTool.class));
        ThemedReactContext themed = new ThemedReactContext(reactContext(), activity);
        // Anonymous subclasses expose the protected createViewInstance, so each manager's view can
        // be built against a themed context.
        assertTrue(new BerTextInputManager() { View make() { return createViewInstance(themed); } }.make() instanceof EditText);
        assertTrue(new BerSwipeRefreshLayoutManager() { View make() { return createViewInstance(themed); } }.make() instanceof SwipeRefreshLayout);
        assertTrue(new BaiduMapViewManager(activity).createShadowNodeInstance() instanceof BaiduMapShadowNode);
        assertTrue(log("calritro_BerTIM").contains("initTIM " + MainActivity.class.getName()));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The first service the activity starts is the push service.
        assertEquals("org.elderen.client.PushService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        assertTrue(log(MainActivity.TAG).contains("key 验证出错! 错误码 :-1"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(log("ReactNativeAutoUpdater").contains("no update metadata from https://update.example/"));

        BerUtility utility = module(BerUtility.class);
        // jsRegisterEvent(0) alone leaves the background non-white even after 5000 ms. After 1
        // then 0, it is still non-white at 2900 ms and white at 3000 ms.
        utility.jsRegisterEvent(0);
        idle(5000);
        assertNotEquals(Color.WHITE, background());
        utility.jsRegisterEvent(1);
        utility.jsRegisterEvent(0);
        idle(2900);
        assertNotEquals(Color.WHITE, background());
        idle(100);
        assertEquals(Color.WHITE, background());

        // Pausing must hand NFC dispatch back for this activity.
        controller.pause();
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getDisabledActivity());
    }

    @Test
    public void pushMessagesWaitForJsThenGoStraightToIt() throws Exception {
        // Without storage permission, MainActivity installs no CrashHandler, as the next line
        // checks.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler); // no storage permission
        Intent push = new Intent().putExtra("push_data", "paid").putExtra("push_extre", "u1");
        // The message is held while JS has not registered, so nothing is emitted in 3000 ms. The
        // intent without push_data adds nothing, and after jsRegisterEvent(0) only the held
        // message is emitted, with msgType 0.
        BerUtility.checkPushMsg(push, 0);
        BerUtility.checkPushMsg(new Intent(), 0);
        idle(3000);
        assertEquals("", log("ReactNativeJS"));
        module(BerUtility.class).jsRegisterEvent(0);
        idle(1000);
        assertEquals("emit BerAppMsgReceived {\"msgType\":0,\"data\":\"paid\",\"extra\":\"u1\"}\n", log("ReactNativeJS"));

        // tapping the notification: PushActivity hands the message to the running MainActivity
        Intent tap = new Intent(app, PushActivity.class).putExtra("NOTIFICATION_MESSAGE", "sent").putExtra("NOTIFICATION_URI", "u2");
        PushActivity push2 = Robolectric.buildActivity(PushActivity.class, tap).create().get();
        Intent forwarded = shadowOf(push2).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent arrives through newIntent and is emitted with msgType 1; the in-app
        // broadcast is emitted with msgType 2 and a null extra.
        controller.newIntent(forwarded);
        app.sendBroadcast(new Intent(MainActivity.ACTION_SEND_MESSAGE_TO_JS).putExtra("push_data", "in app"));
        idle(0);
        assertTrue(log("ReactNativeJS").endsWith("emit BerAppMsgReceived {\"msgType\":1,\"data\":\"sent\",\"extra\":\"u2\"}\n"
                + "emit BerAppMsgReceived {\"msgType\":2,\"data\":\"in app\",\"extra\":null}\n"));
    }

    @Test
    public void downloadedBundleIsUsedAndTheUpdateTipOffersTheApp() throws Exception {
        UpdatePeer peer = new UpdatePeer();
        // peer.put serves the bundle bytes and returns their URL, which the metadata passes on to
        // the updater.
        JSONObject metadata = new JSONObject().put("version", "3.2.5").put("url", peer.put("/b.js", "js".getBytes()))
                .put("androidAppUrl", peer.url("/t.apk")).put("updateNotify", "5paw54mI"); // Base64 of 新版
        start();
        // continueUpdateJs downloads the bundle asynchronously; the test waits until the updater
        // reports where it is stored.
        ReactNativeAutoUpdater.getInstance(app).continueUpdateJs(metadata);
        UpdatePeer.await(() -> ReactNativeAutoUpdater.getInstance(app).getLatestJSCodeLocation() != null);
        String bundle = ReactNativeAutoUpdater.getInstance(app).getLatestJSCodeLocation();
        // The running activity had already loaded the asset bundle; only the restart after destroy
        // loads the downloaded bundle.
        assertTrue(log("ReactNative").contains("JS bundle assets://main.android.jsbundle\n"));
        controller.pause().stop().destroy();
        start();
        assertTrue(log("ReactNative").contains("JS bundle " + bundle + "\n"));

        metadata.put("version", "3.2.6");
        // A newer version makes updateAppTip show a dialog with the decoded note. Its positive
        // button dismisses it, starts DownloadService with the APK URL and the external cache
        // path, and the stored JS version moves to 3.2.6.
        activity.updateAppTip(metadata);
        ShadowDialog dialog = shadowOf(ShadowDialog.getLatestDialog());
        assertEquals("新版", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(dialog.hasBeenDismissed());
        Intent download = startedDownload();
        assertEquals(peer.url("/t.apk"), download.getStringExtra("url"));
        assertEquals(app.getExternalCacheDir().toString(), download.getStringExtra("path"));
        UpdatePeer.await(() -> "3.2.6".equals(ReactNativeAutoUpdater.getCurrentJSVersion(app)));

        metadata.put("version", "3.2.7");
        // With the negative button, no download starts, yet the stored JS version still moves on
        // to 3.2.7.
        activity.updateAppTip(metadata);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertNull(startedDownload());
        UpdatePeer.await(() -> "3.2.7".equals(ReactNativeAutoUpdater.getCurrentJSVersion(app)));
        peer.stop();
    }

    @Test
    public void anUncaughtExceptionIsSavedThenUploaded() throws Exception {
        start();
        controller.pause().stop().destroy();
        start(); // the second start in one process installs no second crash handler
        idleUploads(); // the start's upload pass: nothing to send yet
        // The throwing thread reaches the default handler, which after the second start is the
        // single CrashHandler; it passes the exception on exactly once to the handler set in
        // setUp.
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
        crash.start();
        crash.join();
        assertEquals(1, passedOn.size());

        File received = Files.createTempDirectory("logs").toFile();
        // Port 0 lets LogServer take a free port, and it writes what it receives into the received
        // directory.
        LogServer server = new LogServer(0, received);
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        LogCollector.init(app, base + "/app", base + "/funcLog");
        // upload(false) posts the upload, and idleUploads then runs it on its background looper
        // before the server stops.
        LogCollector.upload(false);
        idleUploads();
        server.stop();
        // The first upload is stored under 0001-app, and the crash report's file name starts with
        // "crash-".
        File[] files = new File(received, "0001-app").listFiles((d, n) -> n.startsWith("crash-"));
        String report = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The report's lines are separated by \r\n, and the first line must be the platform line.
        assertTrue(report, report.startsWith("platform:Android\r\n")
                && report.contains("\r\nexception:java.lang.IllegalStateException: boom\r\n")
                && report.contains("\r\njsVersion:3.2.4\r\n")
                && report.contains("\r\nupdateUrl:https://update.example/version/get?"));
        String fields = new String(Files.readAllBytes(new File(received, "0001-app/fields.txt").toPath()), "UTF-8");
        // crashDate must equal characters 6 to 15 of the file name: the 10 characters after the
        // 6-character "crash-" prefix.
        assertTrue(fields, fields.contains("crashDate=" + files[0].getName().substring(6, 16)));
        // Only one upload directory exists, so the upload pass at start sent nothing.
        assertEquals(1, received.list().length);
    }

    @Test
    public void utilityJobsOfTheBridge() throws Exception {
        start();
        BerUtility utility = module(BerUtility.class);
        RecordingCallback cb = new RecordingCallback();
        utility.screenShot(10, 20, 100, 50, true, cb); // the album of Robolectric refuses: the path still comes back
        utility.screenShot(300, 460, 100, 50, false, cb); // clamped to the 320x470 screen
        // cb.last() is the second shot's path, which equals the first call's. The file was
        // overwritten by the clamped shot: 320-300 = 20 wide and 470-460 = 10 high.
        String path = (String) cb.last();
        assertEquals(path, cb.calls.get(0)[0]);
        assertTrue(path, path.endsWith("/com.calritro.tinyshop/cache_image/screenShot.png"));
        Bitmap shot = BitmapFactory.decodeFile(path);
        assertEquals("20x10", shot.getWidth() + "x" + shot.getHeight());

        utility.callPhone("10086");
        Intent call = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string, so a single assertion checks both.
        assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getDataString());
        utility.getAppVersion(cb);
        assertEquals("3.2.4", cb.last());
        utility.GetDeploySignInfo(cb);
        assertEquals("{\"signType\":1,\"pkgName\":\"com.calritro.tinyshop\"}", cb.last().toString());

        // updateApp starts DownloadService with the given URL and the external cache dir as the
        // target path.
        utility.updateApp("http://update.example/apk/tinyshop.apk");
        Intent download = startedDownload();
        assertEquals("http://update.example/apk/tinyshop.apk", download.getStringExtra("url"));
        assertEquals(app.getExternalCacheDir().toString(), download.getStringExtra("path"));
    }

    private static String statuses(BerUtility utility) {
        RecordingCallback cb = new RecordingCallback();
        StringBuilder status = new StringBuilder();
        // Asks for types 0 to 9 with a null second argument and appends each returned status
        // digit, giving a ten-character string.
        for (int type = 0; type <= 9; type++) {
            utility.BerCheckAccessPermission(type, null, cb);
            status.append(((ReadableMap) cb.last()).getInt("status"));
        }
        return status.toString();
    }

    @Test
    public void permissionStatusPerType() throws Exception {
        start();
        BerUtility utility = module(BerUtility.class);
        // With the manifest's permissions, types 0 to 8 report 3 and type 9 reports 6.
        assertEquals("3333333336", statuses(utility));
        // an app that asks for fine location and Bluetooth admin only
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN};
        // With only these two permissions requested, types 0, 2, 3, 4 and 6 report 1 instead of 3,
        // and the others are unchanged.
        assertEquals("1311131336", statuses(utility));
    }
}
