/*
 * Tests BerQRCode in both directions. BerQRCodeFromImageFile reads a QR code from a picture and
 * answers at once with a status map, while BerQRCodeCreateImage renders content to a PNG and may
 * answer later. The create helper waits for that answer while running the main looper, then
 * decodes the file so tests can check its size and corner pixel and read the content back through
 * the decoder. Status 0 means success; the tests also pin 1 for no readable code, 2 for empty
 * content and 3 for a missing argument.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.Quickplug;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BerQRCodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BerQRCode qr;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        qr = new BerQRCode(context, activity);
    }

    private ReadableMap fromFile(String path) {
        RecordingCallback cb = new RecordingCallback();
        qr.BerQRCodeFromImageFile(path, cb);
        return (ReadableMap) cb.last();
    }

    /** Creates the image as JS asks, waits for the callback, then reads the file back. */
    private Bitmap create(String content, String path, ReadableMap options) throws InterruptedException {
        RecordingCallback cb = new RecordingCallback();
        qr.BerQRCodeCreateImage(content, path, options, cb);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to 10 s, idling the main looper each time so that work posted
        // to it can run and reach the callback.
        while (cb.calls.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReadableMap result = (ReadableMap) cb.last();
        assertEquals(0, result.getInt("status"));
        assertEquals(path, result.getString("path"));
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void decodesTheCodeInAnImageFile() throws Exception {
        // The matrix is 240x240, so each bit maps to one pixel of the 240x240 bitmap, black for
        // set modules.
        BitMatrix m = new QRCodeWriter().encode("TinyShop 3.2.4", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                bitmap.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = tmp.newFile("code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("{\"status\":0,\"content\":\"TinyShop 3.2.4\"}", fromFile(file.getPath()).toString());
    }

    @Test
    public void createdImageDecodesBackToTheContent() throws Exception {
        String path = tmp.getRoot() + "/qr/default.png";
        Bitmap image = create("Hello QR 二维码", path, null);
        // Without options the image is 400 pixels wide and its corner is white, so a margin
        // surrounds the code.
        assertEquals(400, image.getWidth());
        assertEquals(0xFFFFFFFF, image.getPixel(0, 0));
        assertEquals("Hello QR 二维码", fromFile(path).getString("content"));

        JavaOnlyMap options = new JavaOnlyMap();
        options.putDouble("margin", 0);
        options.putDouble("size", 210);
        options.putBoolean("isCaseSensitive", false);
        path = tmp.getRoot() + "/options.png";
        image = create("Hello QR", path, options);
        assertEquals(210, image.getWidth());
        // With margin 0 the corner pixel is black code; size 210 sets the width, and
        // isCaseSensitive false stores the text lowercased, while the first image read back with
        // its case kept.
        assertEquals(0xFF000000, image.getPixel(0, 0));
        assertEquals("hello qr", fromFile(path).getString("content"));
    }

    @Test
    public void imagesWithoutACodeAndMissingArguments() throws Exception {
        File blank = tmp.newFile("blank.png");
        try (FileOutputStream out = new FileOutputStream(blank)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An all-transparent bitmap, a zero-byte file and a missing path all answer status 1; only
        // a null path gives 3.
        assertEquals(1, fromFile(blank.getPath()).getInt("status"));
        assertEquals(1, fromFile(tmp.newFile("text.png").getPath()).getInt("status"));
        assertEquals(1, fromFile(tmp.getRoot() + "/none.png").getInt("status"));
        assertEquals(3, fromFile(null).getInt("status"));

        RecordingCallback cb = new RecordingCallback();
        qr.BerQRCodeCreateImage(null, tmp.getRoot() + "/x.png", null, cb);
        qr.BerQRCodeCreateImage("x", null, null, cb);
        qr.BerQRCodeCreateImage("", tmp.getRoot() + "/empty.png", null, cb);
        // All three refusals are already recorded without any waiting, so these cases answer
        // synchronously.
        assertEquals(3, cb.calls.size());
        assertEquals("{\"status\":3}", cb.calls.get(0)[0].toString());
        assertEquals("{\"status\":3}", cb.calls.get(1)[0].toString());
        // Null content or a null path answers status 3, while empty content answers 2.
        assertEquals(2, ((ReadableMap) cb.last()).getInt("status"));
    }

    @Test
    public void closingWhenNoCaptureIsOpen() {
        // Passes as long as closing with no capture open throws nothing.
        new Quickplug(activity, (FrameLayout) activity.findViewById(android.R.id.content)).closeCaptureActivity();
    }
}
