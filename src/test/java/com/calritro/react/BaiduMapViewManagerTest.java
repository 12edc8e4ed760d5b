/*
 * Drives BaiduMapViewManager through its React view-manager surface: prop setters, receiveCommand
 * with numbered commands, simulated touches on the MapView, and location fixes. setUp builds the
 * root FrameLayout with the MapView as its first child and places it in an activity, so touches
 * can be aimed at the map's centre. events reads back what was sent to JS from the ReactNativeJS
 * log and also clears the log, so each assertion sees only what happened since the previous read.
 * Steps are followed by idling the main looper so posted work and touch timing run.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.MapView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapViewManagerTest {
    private Activity activity;
    private BaiduMapViewManager manager;
    private FrameLayout root;
    private MapView map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        // The context is resumed with the activity before the manager builds its view.
        context.onHostResume(activity);
        manager = new BaiduMapViewManager(activity);
        root = manager.createViewInstance(new ThemedReactContext(context, activity));
        // Id 42 is the target that events strips from each logged event.
        root.setId(42);
        map = (MapView) root.getChildAt(0);
        // Showing the root in the activity gives it a size, so the width and height used for touch
        // positions are not zero.
        activity.setContentView(root);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The events sent to JS since the last call: names, or with payloads when full is true. */
    private static String events(boolean full) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            // Drops the "receiveEvent 42 " prefix and the target field with any comma before it,
            // leaving "name payload". Without full, only the part before the first space, the
            // name, is kept.
            String event = item.msg.replace("receiveEvent 42 ", "").replaceAll(",?\"target\":\"42\"", "");
            all.append(full ? event : event.split(" ")[0]).append(full ? "\n" : " ");
        }
        // Clearing the log makes the next call report only later events.
        ShadowLog.clear();
        return all.toString().trim();
    }

    /** Presses at (x, y) for holdMs, then lifts, at upY after a move there when it differs. */
    private void touch(float x, float y, long holdMs, float upY) {
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for the hold advances the clock, so a 700 ms hold lets long-press handling fire
        // before the finger lifts.
        idle(holdMs);
        if (upY != y) {
            // The move keeps the same down time so it belongs to the same gesture; the map sees a
            // drag only when upY differs.
            map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, upY, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, upY, 0));
    }

    private void command(int id, Object... args) {
        manager.receiveCommand(root, id, JavaOnlyArray.of(args));
        // Idling after each command lets any work it posts run before the next step.
        idle(0);
    }

    @Test
    public void propsCommandsAndEvents() {
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        // Building the view emits onMapViewDidFinishLoading before anything else.
        assertEquals("onMapViewDidFinishLoading", events(false));
        manager.setMapMode(root, 2);
        manager.setZoomEnabled(root, false);
        manager.setScrollEnabled(root, false);
        manager.setOverlookEnabled(root, false);
        manager.setRotateEnabled(root, false);
        manager.setShowMapScaleBar(root, true);
        manager.setLogoPosition(root, 3);
        manager.setShowsUserLocation(root, true);
        manager.setMinZoomLevel(root, 5);
        manager.setMaxZoomLevel(root, 18);
        // Zoom 20 lies above the maximum of 18 set just before, and the region event below reports
        // 18.
        manager.setZoomLevel(root, 20);
        JavaOnlyMap center = new JavaOnlyMap();
        center.putDouble("latitude", 31.0);
        center.putDouble("longitude", 121.0);
        manager.setCenterCoordinate(root, center);
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
        assertTrue(events(true).endsWith("onMapViewRegionDidChangeAnimated {\"latitude\":31,\"longitude\":121,\"zoomlevel\":18}"));

        // Turning on automatic location starts locating; the simulated fix then reports the
        // position and moves the map, hence the region event after it.
        manager.setAutoGetLocation(root, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(120.5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
        assertTrue(events(true).startsWith("onMapViewWillStartLocatingUser {}\n"
                + "onMapViewDidUpdateUserLocation {\"latitude\":30.5,\"longitude\":120.5}\nonMapViewRegionWillChangeAnimated"));

        // Command 1 adds a point annotation at the fix position and answers with handle 1, which
        // command 2 later removes.
        command(1, 30.5, 120.5, false, true, 1.0, null, "pin");
        assertEquals("onAddPointAnnotation {\"handle\":1,\"latitude\":30.5,\"longitude\":120.5}", events(true));
        // These taps produce, in order, the first event names checked at the end. A tap just above
        // centre selects the pin and a tap 64 px to the right hits blank map. The 700 ms hold
        // dragged 148 px up gives the three onDidMoveAnnotationView events.
        touch(cx, cy - 2, 10, cy - 2);
        // The 400 ms gaps keep consecutive taps from being paired as a double tap, unlike the two
        // taps 100 ms apart below, which give onMapViewDoubleClick.
        idle(400);
        touch(cx + 64, cy, 10, cy);
        idle(400);
        touch(cx, cy - 2, 700, cy - 150);
        touch(cx, cy, 10, cy);
        idle(100);
        touch(cx, cy, 10, cy);
        // A 700 ms hold at the centre gives onMapViewLongClick.
        touch(cx, cy, 700, cy);
        // Command 2 removes the annotation with handle 1 and command 3 removes all annotations,
        // each reported by its own event.
        command(2, 1.0);
        command(3);
        command(4, 40.0, 40.0, 0.5, "");
        // Command 4 sets the second child's alpha to its third argument, 0.5; neither it nor
        // command 5 adds a name to the event list.
        assertEquals(0.5f, root.getChildAt(1).getAlpha(), 0);
        command(5, true, 0x303388FF, 0xFF3388FF, null, true, 1.0);
        // Command 6 adds a Button as the third child of root and reports onAddSubView; commands 8
        // and 7 below reach it with handle 2.
        command(6, 10.0, 30.0, 100.0, 60.0, null, null, "btn", 12.0, 0xFF000000, 1.0, "locate");
        Button button = (Button) root.getChildAt(2);
        // The long click gives onMapSubViewLongClick, and the two clicks together give a single
        // onMapSubViewDoubleClick.
        button.performLongClick();
        button.performClick();
        button.performClick();
        // Command 8 hides the sub-view and command 7 removes it, leaving the map and the second
        // child.
        command(8, 2.0, true);
        assertEquals(View.GONE, button.getVisibility());
        command(7, 2.0);
        assertEquals(2, root.getChildCount());
        command(9, 31.0, 121.0);
        command(10);
        assertEquals("onDidSelectAnnotationView onMapViewClickedMapBlank onDidMoveAnnotationView onDidMoveAnnotationView onDidMoveAnnotationView onMapViewDoubleClick onMapViewLongClick "
                + "onRemovePointAnnotation onRemoveAllAnnotations onAddSubView onMapSubViewLongClick onMapSubViewDoubleClick "
                + "onSetSubViewHidden onMapViewRegionWillChangeAnimated onMapViewRegionDidChangeAnimated", events(false));
    }

    @Test
    public void badHandlesAndSubViewClamping() {
        // Discards the load event so the log holds only the failures below.
        events(false);
        // Handle 0 is rejected outright, while handle 7, never issued, fails with a different
        // message when removing and again when hiding.
        command(2, 0.0);
        command(2, 7.0);
        command(8, 7.0, true);
        assertEquals("onRemovePointAnnotation {\"handle\":0,\"result\":false,\"errMsg\":\"非法句柄\"}\n"
                + "onRemovePointAnnotation {\"handle\":7,\"result\":false,\"errMsg\":\"地图句柄为空\"}\n"
                + "onSetSubViewHidden {\"handle\":7,\"errMsg\":\"失败,句柄未找到\",\"result\":false,\"isHidden\":true}", events(true));
        int right = root.getRight();
        // A 200 px wide view placed 50 px left of the right edge would stick out, so its left
        // margin is pulled back to right minus 200. With right at 480 it becomes 280, not 430.
        command(6, right - 50.0, 30.0, 200.0, 60.0, null, null, "btn", 12.0, 0.0, 1.0, "far");
        assertEquals(right - 200, ((FrameLayout.LayoutParams) root.getChildAt(2).getLayoutParams()).leftMargin);
    }

    @Test
    public void oneLocationClientRunsUntilTheViewIsDropped() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        manager.setAutoGetLocation(root, true);
        manager.setAutoGetLocation(root, false);
        // Turning automatic location off again still leaves exactly one listener registered.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        // Dropping the view is what unregisters it.
        manager.onDropViewInstance(root);
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
