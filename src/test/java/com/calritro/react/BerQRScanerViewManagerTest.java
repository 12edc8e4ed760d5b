/*
 * Drives BerQRScanerViewManager the way the app does. The manager that MainActivity's
 * ReactInstanceManager registered creates the scanner view, which opens the camera once its
 * preview surface exists. Tests push synthetic NV21 frames into that camera's preview callback and
 * read the emitted events back from log messages under the ReactNativeJS tag. After one result the
 * scanner reports nothing more until the startScanQR command, and with a scanning frame set a code
 * outside that frame is not reported.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calritro.react.autoupdater.ReactNativeAutoUpdaterActivity;
import com.calritro.tinyshop.MainActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BerQRScanerViewManagerTest.OpenedCamera.class)
public class BerQRScanerViewManagerTest {
    /** Robolectric's camera, keeping the one the scanner opened. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * The field is static so that frames fed later reach the camera the most recent view
         * opened; setUp resets it to null.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int id) {
            return last = ShadowCamera.open(id);
        }
    }

    private BerQRScanerViewManager manager;
    private FrameLayout view;
    private MainActivity activity;
    private ThemedReactContext themed;

    /** As the app joins it: the manager that MainActivity registered, its view created by JS in the resumed app. */
    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as a back camera mounted at 90 degrees, so the scanner has a
        // camera to open.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        OpenedCamera.last = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reflection reads the private mReactInstanceManager field declared on
        // ReactNativeAutoUpdaterActivity and then its private mViewManagers list, to find the
        // manager instance that MainActivity registered.
        Field f = ReactNativeAutoUpdaterActivity.class.getDeclaredField("mReactInstanceManager");
        f.setAccessible(true);
        ReactInstanceManager instance = (ReactInstanceManager) f.get(activity);
        f = ReactInstanceManager.class.getDeclaredField("mViewManagers");
        f.setAccessible(true);
        for (Object m : (List<?>) f.get(instance)) {
            if (m instanceof BerQRScanerViewManager) {
                manager = (BerQRScanerViewManager) m;
            }
        }
        ReactApplicationContext context = (ReactApplicationContext) instance.getCurrentReactContext();
        themed = new ThemedReactContext(context, activity);
        view = manager.createViewInstance(themed);
        // The id 7 is the target that appears in every received event string.
        view.setId(7);
        attach(view);
        // The log is cleared so that scan sees only events emitted after setup.
        ShadowLog.clear();
    }

    /** Shows the view in the activity, where its preview surface is created. */
    private void attach(FrameLayout scanner) {
        activity.addContentView(scanner, new ViewGroup.LayoutParams(480, 640));
        SurfaceView surface = (SurfaceView) scanner.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The holder's callbacks are called by hand so that the scanner sees its surface as
        // created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 640x480 NV21 preview frame whose luminance plane shows a QR code of the text. */
    private static byte[] frame(String text, int left, int top, int size) throws Exception {
        // Holds 640*480 luminance bytes plus half as many chroma bytes, 460800 in all; the code is
        // written into the luminance plane only.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 200);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules get 20 and light ones 220 over a background of 200; left+size must
                // stay within 640 and top+size within 480, for example 100+300 and 80+300.
                nv21[(top + y) * 640 + left + x] = (byte) (m.get(x, y) ? 20 : 220);
            }
        }
        return nv21;
    }

    /** Feeds the frames to the preview callback, then waits for the event carrying lastContent. */
    private List<String> scan(String lastContent, byte[]... frames) throws Exception {
        feed(frames);
        List<String> events = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10000;
        // The event list is rebuilt from the whole log on each pass, so it holds every event since
        // setup, not only new ones.
        while (!events.toString().contains(lastContent) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            events.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    private static void feed(byte[]... frames) {
        for (byte[] f : frames) {
            ((ShadowCamera) Shadow.extract(OpenedCamera.last)).invokePreviewCallback(f);
        }
    }

    @Test
    public void previewFramesWithACodeAreReadUntilTheNextStartScanQR() throws Exception {
        List<String> events = scan("first", frame("first", 100, 80, 300));
        assertEquals("[receiveEvent 7 onBerQRCodeScanerResultReceived {\"status\":0,\"content\":\"first\"}]",
                events.toString());

        // This frame arrives after the first result and before startScanQR, so it yields no event;
        // the later list holds only the "first" and "again" events.
        feed(frame("paused", 100, 80, 300));
        manager.receiveCommand(view, manager.getCommandsMap().get("startScanQR"), null);
        events = scan("again", frame("again", 100, 80, 300));
        assertEquals(2, events.size());
        assertEquals("receiveEvent 7 onBerQRCodeScanerResultReceived {\"status\":0,\"content\":\"again\"}",
                events.get(1));
    }

    @Test
    public void onlyTheScanningFrameIsRead() throws Exception {
        JavaOnlyMap size = new JavaOnlyMap();
        size.putDouble("width", 120);
        size.putDouble("height", 120);
        manager.setScanningFrame(view, size);
        // The 90-pixel code at (275,195) is centered in the 640x480 frame (275+45=320,
        // 195+45=240), and the 200-pixel code at the corner lies outside the 120x120 frame, so it
        // is not reported.
        List<String> events = scan("inside", frame("outside", 0, 0, 200), frame("inside", 275, 195, 90));
        assertEquals(1, events.size());
        assertEquals("receiveEvent 7 onBerQRCodeScanerResultReceived {\"status\":0,\"content\":\"inside\"}",
                events.get(0));
    }

    @Test
    public void aDetachedViewReleasesItsOwnCamera() {
        Camera first = OpenedCamera.last;
        // A second scanner view opens another camera, which OpenedCamera.last now records.
        attach(manager.createViewInstance(themed));
        Camera second = OpenedCamera.last;
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing only the first view releases only the camera that view opened.
        assertTrue(((ShadowCamera) Shadow.extract(first)).isReleased());
        assertFalse(((ShadowCamera) Shadow.extract(second)).isReleased());
    }
}
