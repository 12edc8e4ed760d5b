/*
 * Tests the JS bundle updater against a local UpdatePeer. serve publishes version metadata and a
 * bundle, and check configures the singleton updater as its activity would and starts a check. The
 * Parent activity counts updateFinished calls and keeps the last app-update tip, which the tests
 * wait on.
 */
package com.calritro.react.autoupdater;

import static com.calritro.react.autoupdater.ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType.*;
import static com.calritro.react.autoupdater.ReactNativeAutoUpdater.getCurrentJSVersion;
import static com.calritro.react.autoupdater.ReactNativeAutoUpdater.isNewer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.calritro.UpdatePeer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.JavascriptException;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeAutoUpdaterTest {
    /**
     * Receives the updater's callbacks: finished counts completed checks so that check can wait
     * for the next one, and tip holds the metadata of an offered app update.
     */
    public static class Parent extends Activity implements ReactNativeAutoUpdater.Interface {
        int finished;
        JSONObject tip;

        public void updateFinished() { finished++; }

        public void updateAppTip(JSONObject metadata) { tip = metadata; }
    }

    private Parent parent;
    private UpdatePeer peer;
    private ReactNativeAutoUpdater updater;

    @Before
    public void setUp() throws Exception {
        parent = Robolectric.buildActivity(Parent.class).setup().get();
        peer = new UpdatePeer();
        updater = ReactNativeAutoUpdater.getInstance(parent);
    }

    @After
    public void tearDown() {
        peer.stop();
    }

    private void serve(String version, String appVersion, boolean force) throws Exception {
        // The bundle URL is relative and is resolved against the host set in check; the notice is
        // Base64 of UTF-8 text and reaches the force-update screen decoded.
        peer.put("/version/get", new JSONObject().put("version", version).put("url", "/js/main.jsbundle")
                .put("androidAppVersion", appVersion).put("androidAppUrl", "http://h/t.apk").put("forceUpdate", force)
                .put("updateNotify", Base64.encodeToString("修复".getBytes("UTF-8"), 0)).toString().getBytes());
        peer.put("/js/main.jsbundle", "new bundle".getBytes());
    }

    /** As ReactNativeAutoUpdaterActivity.onCreate does. */
    private void check(boolean await) throws Exception {
        int before = parent.finished;
        updater.setUpdateMetadataUrl(peer.url("/version/get?code=1002")).setMetadataAssetName("metadata.android.json")
                .setUpdateFrequency(ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency.EACH_TIME)
                .setUpdateTypesToDownload(PATCH).setHostnameForRelativeDownloadURLs(peer.url(""))
                .showProgress(false).setParentActivity(parent).checkForUpdates();
        // With await false this returns at once, for flows that end in a tip or a started activity
        // rather than in updateFinished.
        UpdatePeer.await(() -> !await || parent.finished > before);
    }

    @Test
    public void newerPatchBundleIsUsedAndAJsCrashRollsItBack() throws Exception {
        updater.setMetadataAssetName("metadata.android.json");
        assertNull(updater.getLatestJSCodeLocation());
        // 3.2.4 comes from the metadata.android.json asset while no download exists.
        assertEquals("3.2.4", getCurrentJSVersion(parent));
        serve("3.2.5", "3.2.4", false);
        // 3.2.5 differs from 3.2.4 only in the patch part, which PATCH allows, and app version
        // 3.2.4 brings no tip, so the bundle is downloaded.
        check(true);
        String path = updater.getLatestJSCodeLocation();
        assertEquals("new bundle", new String(Files.readAllBytes(Paths.get(path))));
        ReactApplicationContext rc = new ReactApplicationContext(parent.getApplication());
        assertEquals("3.2.5", new ReactNativeAutoUpdaterModule(rc).getConstants().get("jsCodeVersion"));

        // An exception with no JavascriptException cause leaves the downloaded bundle in use.
        ReactNativeAutoUpdater.checkExceptionCause(parent, new IllegalStateException());
        assertEquals(path, updater.getLatestJSCodeLocation());
        // A JavascriptException cause rolls back to the shipped 3.2.4.
        ReactNativeAutoUpdater.checkExceptionCause(parent, new RuntimeException(new JavascriptException("x")));
        assertEquals("3.2.4", getCurrentJSVersion(parent));
        check(true);
        assertNull("the bundle that crashed is not taken again", updater.getLatestJSCodeLocation());
    }

    @Test
    public void newerAppIsOfferedOrForced() throws Exception {
        serve("3.2.5", "3.3.0", false);
        check(false);
        UpdatePeer.await(() -> parent.tip != null);
        assertNull(updater.getLatestJSCodeLocation());
        int before = parent.finished;
        // Taking up the tip still downloads the JS, which ends with updateFinished.
        updater.continueUpdateJs(parent.tip);
        UpdatePeer.await(() -> parent.finished > before);
        assertEquals("3.2.5", getCurrentJSVersion(parent));

        serve("3.2.5", "3.3.0", true);
        check(false);
        // With forceUpdate set, the updater starts the force-update screen instead of offering a
        // tip.
        UpdatePeer.await(() -> shadowOf(parent).peekNextStartedActivity() != null);
        Intent it = shadowOf(parent).getNextStartedActivity();
        assertEquals("com.calritro.tinyshop.ForceUpdateActivity", it.getComponent().getClassName());
        assertEquals("修复", it.getStringExtra("updateNotify"));
        assertEquals("3.3.0", it.getStringExtra("androidAppVersion"));
        assertEquals("http://h/t.apk", it.getStringExtra("androidAppUrl"));
    }

    @Test
    public void versionComparisonPerUpdateType() {
        assertTrue(isNewer("3.2.10", "3.2.9", PATCH));
        // PATCH counts only a rise in the third part, so a minor rise is refused.
        assertFalse(isNewer("3.3.0", "3.2.4", PATCH));
        assertTrue(isNewer("3.3.0", "3.2.4", MINOR));
        assertFalse(isNewer("4.0.0", "3.2.4", MINOR));
        assertTrue(isNewer("4.0", "3.9.9", MAJOR));
        // Here a part that is not a number is not taken as newer.
        assertFalse(isNewer("3.x", "3.2.4", MAJOR));
    }

    @Test
    public void badMetadataFailedDownloadAndNoNetworkKeepTheShippedBundle() throws Exception {
        // Metadata that is not JSON still ends the check with updateFinished and with nothing
        // downloaded.
        peer.put("/version/get", "<html>".getBytes());
        check(true);
        serve("3.2.6", "3.2.4", false);
        // The version is newer, but its bundle file is gone from the peer's folder, so the
        // download fails.
        new java.io.File(peer.folder, "js/main.jsbundle").delete();
        check(true);
        peer.stop();
        check(true);
        assertNull(updater.getLatestJSCodeLocation());
    }
}
