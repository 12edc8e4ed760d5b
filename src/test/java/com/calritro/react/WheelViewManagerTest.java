/*
 * Drives the wheel view through its manager's prop setters and through synthetic touches, then
 * checks what it paints on a recorded canvas and which onSelected events reach the ReactNativeJS
 * log. setUp builds a 200 px square view with 40 px rows and id 7, so the middle row spans 80 to
 * 120. draw, tap and drag feed the view, and events reads the log lines back in the order they
 * were written.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewManagerTest {
    /**
     * Passed as a plain file path to both image setters.
     */
    private static final String IMAGE = "src/main/res/mipmap/ic_launcher.png";
    private final WheelViewManager manager = new WheelViewManager();
    private BerWheelView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        view = manager.createViewInstance(new ThemedReactContext(context, activity));
        view.setId(7);
        manager.setCellHeight(view, 40);
        view.layout(0, 0, 200, 200);
    }

    @Test
    public void wheelDrawsItsPropsAndSendsTheSelectedRow() throws Exception {
        manager.setItems(view, JavaOnlyArray.of("Beijing", "Shanghai", 2024, "Shenzhen"));
        manager.setSeparatorColor(view, Color.RED);
        manager.setBgColor(view, Color.BLUE);
        manager.setSelectedBgColor(view, Color.GREEN);
        manager.setDefaultFocus(view, 1);
        manager.setSelectedbgImage(view, IMAGE);
        // Checked before setBgImage, because that call replaces the colour background with a
        // bitmap.
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        manager.setBgImage(view, IMAGE);
        assertTrue(view.getBackground() instanceof BitmapDrawable);

        ShadowLegacyCanvas canvas = draw();
        // the selected-row image fills the middle band only, drawn under the text, not over the view
        assertNull(view.getForeground());
        Field selectedImage = BerWheelView.class.getDeclaredField("mSelectedBgImage");
        selectedImage.setAccessible(true);
        // With 200 px of height and 40 px rows, the middle band is 100 ± 20, so it runs from 80 to
        // 120 across the full width.
        assertEquals(new Rect(0, 80, 200, 120), ((Drawable) selectedImage.get(view)).getBounds());
        ShadowCanvas.RectPaintHistoryEvent band = canvas.getDrawnRect(0);
        assertEquals(Color.GREEN, band.paint.getColor());
        assertEquals(80f, band.top, 0);
        assertEquals(120f, band.bottom, 0);
        assertEquals(Color.RED, canvas.getDrawnLine(0).paint.getColor());
        assertEquals(80f, canvas.getDrawnLine(0).startY, 0);
        assertEquals(120f, canvas.getDrawnLine(1).startY, 0);
        // 2024 is an integer item yet is drawn as text, and the four draws come in item order.
        assertEquals("[Beijing, Shanghai, 2024, Shenzhen]", texts(canvas).toString());

        // y 140 lies in 120..160, one row below the middle, so index 2, "2024", is selected.
        tap(140);                 // the row below the middle one
        // An 80 px drag up moves two rows, from 2 to 4; with only four items, index 3 is kept.
        drag(100, 20);            // two rows up: past the end, so the last row
        manager.setIsCycle(view, true);
        // With cycling on, 40 px up moves one row from index 3, which wraps to 0.
        drag(100, 60);            // one row up from the last: the first again
        // With cycling, Shenzhen is drawn just before Beijing and Shanghai after it, which shows
        // the wrap.
        assertEquals("[Shenzhen, Beijing, Shanghai]", texts(draw()).subList(2, 5).toString());
        // Each move that lands on a row logs one event, with the index as a number and the item as
        // a string, even for 2024.
        assertEquals(List.of(
                "receiveEvent 7 onSelected {\"index\":2,\"item\":\"2024\"}",
                "receiveEvent 7 onSelected {\"index\":3,\"item\":\"Shenzhen\"}",
                "receiveEvent 7 onSelected {\"index\":0,\"item\":\"Beijing\"}"), events());
    }

    @Test
    public void defaultFocusWaitsForTheItemsAndNoItemsSendNothing() {
        // The focus is set while there are no items, and 5 is past the three items set later.
        manager.setDefaultFocus(view, 5);
        tap(100);
        assertEquals(List.of(), events());
        manager.setItems(view, JavaOnlyArray.of("a", "b", "c"));
        tap(100);
        // Once the items arrive, the stored focus of 5 is clamped to the last index, 2, and the
        // middle tap reports it.
        assertEquals(List.of("receiveEvent 7 onSelected {\"index\":2,\"item\":\"c\"}"), events());
    }

    private ShadowLegacyCanvas draw() {
        // A fresh bitmap and canvas per call, so the returned shadow's history holds only this
        // draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

    private static List<String> texts(ShadowLegacyCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private void tap(float y) {
        touch(MotionEvent.ACTION_DOWN, y);
        touch(MotionEvent.ACTION_UP, y);
    }

    private void drag(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    private static List<String> events() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
