/*
 * Starts DownloadService twice against a local UpdatePeer. The first run uses a 50,000-byte APK
 * and expects it saved and the package installer opened; the second uses a missing URL and expects
 * a failure notification.
 */
package com.calritro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;

import com.calritro.UpdatePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void downloadsTheApkThenOpensTheInstallerOrNotifiesTheFailure() throws Exception {
        UpdatePeer peer = new UpdatePeer();
        Application app = RuntimeEnvironment.getApplication();
        String dir = app.getExternalCacheDir().toString();
        // url is where the APK is fetched from, and path is the folder it is saved in, as
        // calritro_appfile.apk.
        Intent it = new Intent(app, DownloadService.class).putExtra("url", peer.put("/t.apk", new byte[50000]))
                .putExtra("path", dir);
        Robolectric.buildService(DownloadService.class, it).create().startCommand(0, 1);
        UpdatePeer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(50000, new File(dir, "calritro_appfile.apk").length());
        assertEquals("file://" + dir + "/calritro_appfile.apk", install.getDataString());

        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // The successful download leaves no notification behind.
        assertEquals(0, nm.size());
        it.putExtra("url", peer.url("/missing.apk"));
        // The same intent, now pointing at a path the peer does not serve, started with a new
        // start id.
        Robolectric.buildService(DownloadService.class, it).create().startCommand(0, 2);
        UpdatePeer.await(() -> nm.size() == 1);
        assertEquals("新版本下载失败", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        peer.stop();
    }
}
