/*
 * Exercises BerImage under Robolectric: compressing a saved JPEG, the camera and gallery crop
 * flows, and saving into the media album. Each test starts from setUp's resumed activity, and the
 * picture helper writes source images into the activity's cache folder. Compression answers on
 * another thread and is awaited through a latch. The pickers start activities for result, which
 * the tests pop with started and then answer through context.onActivityResult, so the expected
 * request codes must be consumed in the order they were started.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BerImageTest.FileImageDecoder.class)
public class BerImageTest {
    /** Robolectric's ImageDecoder lacks SDK 35's file entry (MediaStore.insertImage uses it): read the file as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            // The descriptor is wrapped in a stream and decoded through the stream entry with an
            // 8192-byte buffer; length and animated are not used.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
        }
    }

    private Activity activity;
    private ReactApplicationContext context;
    private BerImage image;
    private String dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        // Resuming the host makes activity the context's current activity before BerImage is
        // built.
        context.onHostResume(activity);
        image = new BerImage(context, activity);
        dir = activity.getCacheDir().getPath();
    }

    private String picture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The file is written at dir + name, so name must start with a slash and its folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream(dir + name)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return dir + name;
    }

    /** Size and format of what BerCompressImage saved (it answers from its own thread); null for undefined. */
    private String compress(String src, int width, int height, int quality, String dst) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array holds the callback's arguments because the lambda can only capture
        // effectively final locals.
        Object[][] got = new Object[1][];
        image.BerCompressImage(src, width, height, quality, dir + dst, args -> { got[0] = args; done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // An answer with no arguments is how BerCompressImage reports a refused request, and it
        // maps to null here.
        if (got[0].length == 0) return null;
        assertEquals(dir + dst, got[0][0]);
        Bitmap saved = BitmapFactory.decodeFile(dir + dst);
        byte[] head = Files.readAllBytes(Paths.get(dir + dst));
        // A JPEG file begins with byte 0xFF, while bytes 1 to 3 of a PNG file spell "PNG", so a
        // 400x300 PNG is reported as "400x300 PNG".
        return saved.getWidth() + "x" + saved.getHeight() + (head[0] == (byte) 0xFF ? " JPEG" : " " + new String(head, 1, 3));
    }

    @Test
    public void compressScalesAndReencodesAtSavepath() throws Exception {
        String src = picture("/src.jpg", 400, 300);
        // Bounds of 100x100 scale 400x300 by the tighter ratio 100/400 = 0.25, giving 100x75.
        assertEquals("100x75 JPEG", compress(src, 100, 100, 50, "/out/small.jpg"));
        assertNull(compress("", 100, 100, 50, "/out/a.jpg"));
        assertNull(compress(null, 100, 100, 50, "/out/a.jpg"));
        // Quality 101 lies outside 0 to 100 and is refused, like the empty and null sources above.
        assertNull(compress(src, 100, 100, 101, "/out/a.jpg"));
    }

    @Test
    public void compressKeepsTheAspectWithinTheBoundsAndNeverEnlarges() throws Exception {
        String src = picture("/src.jpg", 400, 300);
        // The 800x800 bounds would enlarge the picture, so it stays 400x300; the ".png"
        // destination yields a PNG even from a JPEG source.
        assertEquals("400x300 PNG", compress(src, 800, 800, 80, "/big.png"));
        // width 0: the screen (320 wide here) bounds it, and height 150 bounds it more
        assertEquals("200x150 JPEG", compress(src, 0, 150, 80, "/h.jpg"));
    }

    private IntentForResult started(String action, int requestCode) {
        // Each call consumes the next recorded start-for-result, so calls must follow the order in
        // which the activities were started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void cameraShotGoesToTheCropAndThePathComesBackWithTheLocation() throws Exception {
        Robolectric.setupContentProvider(RowsProvider.class, "media"); // scans the shot's file: URI
        RecordingCallback cb = new RecordingCallback();
        image.BerCropImagePicker(1, 200, 100, true, dir + "/crop/cam.jpg", cb);
        // Request code 10003 is the camera capture; its result with no data leads BerImage to
        // start the crop under 10004 with a croptemp.jpg URI.
        started(MediaStore.ACTION_IMAGE_CAPTURE, 10003);
        context.onActivityResult(10003, Activity.RESULT_OK, null);
        assertTrue(started("com.android.camera.action.CROP", 10004).intent.getData().getPath().endsWith("/croptemp.jpg"));
        picture("/crop/cam.jpg", 200, 100); // what the crop saved
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(-114.0579);
        // The last known GPS fix is set before the crop result is delivered, because the test
        // expects these coordinates in the saved file's EXIF.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        context.onActivityResult(10004, Activity.RESULT_OK, null);
        assertEquals(dir + "/crop/cam.jpg", cb.last());
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(dir + "/crop/cam.jpg").getLatLong(latLong));
        // The EXIF values are compared within 1e-5 rather than exactly.
        assertEquals(22.5431f, latLong[0], 1e-5f);
        assertEquals(-114.0579f, latLong[1], 1e-5f);
    }

    @Test
    public void galleryCropAnswersWithThePathAndZeroSizeIsRefused() {
        RecordingCallback cb = new RecordingCallback();
        image.BerCropImagePicker(0, 200, 100, false, dir + "/crop/g.jpg", cb);
        // With source 0 the gallery opens through ACTION_GET_CONTENT under request code 10005, and
        // a result with null data still answers with the save path.
        started(Intent.ACTION_GET_CONTENT, 10005);
        context.onActivityResult(10005, Activity.RESULT_OK, null);
        assertEquals(dir + "/crop/g.jpg", cb.last());

        image.BerCropImagePicker(0, 0, 0, false, dir + "/crop/g.jpg", cb);
        // A 0x0 crop size answers at once with an empty argument list and starts no activity.
        assertEquals(0, cb.calls.get(1).length);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveToAlbumReportsEachStatus() throws Exception {
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Registering an output stream for the first media URI captures the bytes the album save
        // writes there, so they can be decoded below.
        shadowOf(activity.getContentResolver())
                .registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        RecordingCallback cb = new RecordingCallback();
        image.BerImageSaveToAlbum(picture("/p.jpg", 40, 30), null, cb);
        // Statuses as asserted: 0 saved, 1 null path, 2 missing file, 3 a path that exists but is
        // not a readable picture.
        assertEquals(0, ((ReadableMap) cb.last()).getInt("status"));
        // The decoded album copy keeps the source height of 30.
        assertEquals(30, BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size()).getHeight());
        image.BerImageSaveToAlbum(null, null, cb);
        assertEquals(1, ((ReadableMap) cb.last()).getInt("status"));
        image.BerImageSaveToAlbum(dir + "/missing.jpg", null, cb);
        assertEquals(2, ((ReadableMap) cb.last()).getInt("status"));
        image.BerImageSaveToAlbum(dir, null, cb); // a folder: the album cannot read it
        assertEquals(3, ((ReadableMap) cb.last()).getInt("status"));
    }
}
