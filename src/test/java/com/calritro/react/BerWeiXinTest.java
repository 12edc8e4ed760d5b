/*
 * Tests BerWeiXin with a package named com.tencent.mm installed in the package manager. Shares and
 * openUrl are sent as intents to that package, and a share's outcome reaches the callback only
 * later, when WXEntryActivity is started with type, errCode and errStr extras. Local failures
 * answer at once: a missing image gives errCode -98 and a missing package gives type -1 with
 * errCode -99, and neither starts an activity.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.calritro.tinyshop.wxapi.WXEntryActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BerWeiXinTest {
    private Application app;
    private BerWeiXin weiXin;
    private final RecordingCallback cb = new RecordingCallback();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing the package lets the share calls find the app; removing it later leads to the
        // not-installed answer.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        weiXin = new BerWeiXin(new ReactApplicationContext(app), activity);
    }

    @Test
    public void shareGoesToWeChatAndItsAnswerReachesTheCallback() {
        weiXin.shareWebUrl("https://example.org/a", null, "T", "D", "ext", 0, cb);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("https://example.org/a", sent.getStringExtra("message.mediaObject.webpageUrl"));
        assertEquals("T", sent.getStringExtra("message.title"));
        assertEquals(0, sent.getIntExtra("scene", -1));
        assertEquals(true, sent.getStringExtra("transaction").startsWith("webpage"));
        // Sending the share records nothing yet, because the callback waits for the answer below.
        assertEquals(0, cb.calls.size());

        Intent answer = new Intent(app, WXEntryActivity.class)
                .putExtra("type", 2).putExtra("errCode", -2).putExtra("errStr", "cancelled");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // The three extras come back unchanged, as a map, in the callback given to the share call.
        assertEquals("{\"type\":2,\"errCode\":-2,\"errStr\":\"cancelled\"}", cb.last().toString());

        weiXin.openUrl("https://example.org/b", cb);
        assertEquals("https://example.org/b", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void localFailuresAndUnknownShareType() throws Exception {
        // The image file does not exist, so the call fails before any intent is sent.
        weiXin.shareImage(new File(app.getCacheDir(), "none.png").getPath(), null, null, null, null, 0, cb);
        assertEquals(-98, ((ReadableMap) cb.last()).getInt("errCode"));
        assertNull(shadowOf(app).getNextStartedActivity());

        weiXin.shareText("hi", 7, cb);
        // Scene 7 is not used as given; the text is sent with scene 1 instead.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("hi", sent.getStringExtra("message.mediaObject.text"));
        assertEquals(1, sent.getIntExtra("scene", -1));

        shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
        weiXin.shareText("hi", 0, cb);
        assertEquals("{\"type\":-1,\"errCode\":-99,\"errStr\":\"未安装微信！\"}", cb.last().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
