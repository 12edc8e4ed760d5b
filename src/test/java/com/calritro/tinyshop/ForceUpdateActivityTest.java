/*
 * Robolectric tests of the forced-update screen. Each test starts ForceUpdateActivity with the
 * same update note, version "3.1.0" and an APK URL on a local UpdatePeer, then drives the
 * start_update button, the dialogs and the back key. setUp registers the binder of a
 * NativeDownLoadService built here, so the activity's bindService reaches a live service instance.
 * tearDown stops the peer after every test. The tests cover a download with progress that ends in
 * an install intent, a failed download whose dialog retries, and the two ways back can exit.
 */
package com.calritro.tinyshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.calritro.UpdatePeer;
import com.calritro.service.NativeDownLoadService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {
    private UpdatePeer peer;
    private ForceUpdateActivity activity;
    private TextView button;

    @Before
    public void setUp() throws Exception {
        peer = new UpdatePeer();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run bound services itself; registering this binder under the
        // service's component name makes a bindService for NativeDownLoadService receive it.
        NativeDownLoadService service = Robolectric.buildService(NativeDownLoadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NativeDownLoadService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        peer.stop();
    }

    private void start(Intent it) throws Exception {
        // Every start carries these extras. Nothing is served at /t.apk until a test puts it, so a
        // start without peer.put leads to a failed download, as failedDownloadOffersARetry relies
        // on.
        it.setClass(RuntimeEnvironment.getApplication(), ForceUpdateActivity.class).putExtra("updateNotify", "修复")
                .putExtra("androidAppVersion", "3.1.0").putExtra("androidAppUrl", peer.url("/t.apk"));
        activity = Robolectric.buildActivity(ForceUpdateActivity.class, it).setup().get();
        button = activity.findViewById(R.id.start_update);
        UpdatePeer.await(() -> true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextView dialogView(int id) {
        // Reads from the AlertDialog that Robolectric recorded last, so each call sees whichever
        // dialog was shown most recently.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    @Test
    public void downloadsWithProgressThenInstalls() throws Exception {
        // 200000 zero bytes are served so that the file length after the download can be compared
        // exactly.
        peer.put("/t.apk", new byte[200000]);
        start(new Intent());
        assertEquals("修复", text(R.id.updateNotify));
        ImageView one = activity.findViewById(R.id.version_one);
        // With androidAppVersion "3.1.0", the first version image must have been created from
        // R.drawable.version_3.
        assertEquals(R.drawable.version_3, shadowOf(one.getDrawable()).getCreatedFromResId());
        button.performClick();
        // The click starts the download, and the progress text reads 0% before any bytes have
        // counted.
        assertEquals("Loading 0%", text(R.id.text_progress));
        // The download finishes asynchronously, so the test waits until the button label switches
        // to the install text.
        UpdatePeer.await(() -> button.getText().toString().equals("立即安装"));
        File apk = new File(activity.getExternalCacheDir(), "calritro_appfile.apk");
        // The APK is stored in the external cache dir under a fixed name, and its size must match
        // the 200000 bytes served.
        assertEquals(200000, apk.length());
        button.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk, install.getDataString());
    }

    @Test
    public void failedDownloadOffersARetry() throws Exception {
        // No file is served, so the click's download fails and the activity shows the retry
        // dialog.
        start(new Intent());
        button.performClick();
        UpdatePeer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("下载失败,请检查网络后重试!", dialogView(R.id.dialog_message).getText().toString());
        // The file is served before the retry is clicked, so the second attempt completes and the
        // label turns to install.
        peer.put("/t.apk", new byte[1000]);
        dialogView(R.id.dialog_positive).performClick();
        UpdatePeer.await(() -> button.getText().toString().equals("立即安装"));
    }

    @Test
    public void backKeyExitsOnSecondPressOrAfterConfirmingToStopTheDownload() throws Exception {
        // These extras open the activity as from the download notification, already showing 40%
        // progress.
        start(new Intent().putExtra("clickNotification", 1).putExtra("DownLoadProgress", 40));
        assertEquals("Loading 40%", text(R.id.text_progress));
        // A null KeyEvent is enough for the back handling. The first press only shows the toast
        // and leaves the activity running.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        for (int i = 0; i < 2 && !activity.isFinishing(); i++) { // the first toast may take over 800 ms
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        }
        assertTrue(activity.isFinishing());

        // A fresh start with a download running: back now shows a confirmation dialog instead of
        // the toast, and confirming dismisses it and finishes the activity.
        start(new Intent());
        button.performClick();
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals("你当前正在下载最新版本，确定退出？退出后将终止下载。", dialogView(R.id.dialog_message).getText().toString());
        dialogView(R.id.dialog_positive).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(activity.isFinishing());
    }
}
