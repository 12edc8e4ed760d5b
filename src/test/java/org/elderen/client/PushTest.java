/*
 * Tests the push path against a local PushServer, whose loopback host and port are set as the
 * push.host and push.port system properties before a PushService is created. The app's
 * startService intents are handed to that service by hand, notification broadcasts are sent
 * directly, and foreground or background state is faked through ActivityManager shadows. The tests
 * cover tag and user registration reaching the server, and a pushed message being notified, spoken
 * through AudioService and opened through PushActivity. They also check which push types go to JS
 * and which to the notification bar, and that boot starts the service.
 */
package org.elderen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.speech.tts.TextToSpeech;

import com.calritro.push.PushActivity;
import com.calritro.react.BerPush;
import com.calritro.react.RecordingCallback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.calritro.service.AudioService;
import com.calritro.tinyshop.R;

import stubserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;
    private ServiceController<PushService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives the server a free port, and the TemporaryFolder root holds its files for
        // this test only.
        server = PushServer.start(0, folder.getRoot());
        // The properties are set before the service is created below, so it connects to this
        // server.
        System.setProperty("push.host", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("push.port", String.valueOf(server.port()));
        service = Robolectric.buildService(PushService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server stops, and the properties are cleared so that
        // later tests do not inherit them.
        service.destroy();
        server.stop();
        System.clearProperty("push.host");
        System.clearProperty("push.port");
    }

    /** Does Android's part: hands each startService intent of the app to the push service. */
    private void deliverStartedServices() {
        // Every started service must be PushService, and each delivery gets the next startId, as
        // Android would give.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(PushService.class.getName(), i.getComponent().getClassName());
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    @Test
    public void pushTagAndUserReachTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BerPush push = new BerPush(new ReactApplicationContext(app), activity);
        RecordingCallback cb = new RecordingCallback();
        // Both calls report status 1 at once, but their requests reach the server only after
        // deliverStartedServices hands the intents to the service.
        push.setPushTag("vip", cb);
        assertEquals(1, ((ReadableMap) cb.last()).getInt("status"));
        push.setPushUserID(2, "u\"7", cb);
        assertEquals(1, ((ReadableMap) cb.last()).getInt("status"));
        deliverStartedServices();

        // takeAppInfo waits up to 20000 ms for each message. The double quote in the user ID
        // arrives JSON-escaped, and both messages carry AppID 101.
        assertEquals("{\"Tag\":\"vip\",\"AppID\":\"101\",\"childAppList\":101}", server.takeAppInfo(20000));
        assertEquals("{\"UserType\":\"2\",\"UserID\":\"u\\\"7\",\"AppID\":\"101\",\"childAppList\":101}",
                server.takeAppInfo(20000));
    }

    @Test
    public void pushedMessageInTheBackgroundIsNotifiedSpokenAndItsTapReachesMainActivity() throws Exception {
        // The process is marked as background, so the pushed message ends up notified rather than
        // forwarded to JS.
        inFront(false);
        ServiceManager manager = new ServiceManager(app);
        manager.setNotificationIcon(R.mipmap.ic_launcher);
        manager.startService();
        deliverStartedServices();
        assertTrue(server.awaitConnection(20000));
        // The malformed message is sent first; the wait below still finds exactly one
        // notification, from the valid one.
        assertEquals(1, server.push("{not json"));
        server.push("{\"NOTIFICATION_ID\":\"7\",\"NOTIFICATION_TITLE\":\"Order\",\"NOTIFICATION_MESSAGE\":\"paid\","
                + "\"NOTIFICATION_URI\":\"shop://order/7\",\"NOTIFICATION_APP_ID\":\"101\","
                + "\"NOTIFICATION_REST\":{\"pt\":\"1\",\"voiceBroadcast\":\"1\",\"speechText\":\"paid 7\"}}");
        // The message arrives asynchronously, so the main looper is idled in 10 ms steps for up to
        // 20 s until a notification appears.
        long end = System.currentTimeMillis() + 20000;
        while (notifications().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("paid", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());

        // voiceBroadcast 1 starts AudioService with the speech. The service is built by hand, and
        // once the engine's init reports SUCCESS, speechText is spoken.
        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), speech.getComponent().getClassName());
        Robolectric.buildService(AudioService.class, speech).create().startCommand(0, 1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("paid 7", shadowOf(engine).getLastSpokenText());

        // The notification's content intent opens PushActivity, which starts MainActivity with the
        // message as push_data, the URI as push_extre and the app id, then finishes.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        PushActivity push = Robolectric.buildActivity(PushActivity.class, tap).create().get();
        Intent main = shadowOf(push).getNextStartedActivity();
        assertEquals("com.calritro.tinyshop.MainActivity", main.getComponent().getClassName());
        assertEquals("paid", main.getStringExtra("push_data"));
        assertEquals("shop://order/7", main.getStringExtra("push_extre"));
        assertEquals("101", main.getStringExtra("app_id"));
        assertTrue(push.isFinishing());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Sends the push broadcast that PushService sends, with rest as NOTIFICATION_REST (none when null). */
    private void receive(String rest) {
        // NOTIFICATION_ID is the rest text itself, or "null" when rest is null, as String.valueOf
        // gives.
        Intent intent = new Intent("org.elderen.calritro.SHOW_NOTIFICATION." + app.getPackageName())
                .putExtra("NOTIFICATION_ID", String.valueOf(rest)).putExtra("NOTIFICATION_TITLE", "T")
                .putExtra("NOTIFICATION_MESSAGE", "m").putExtra("NOTIFICATION_URI", "u")
                .putExtra("NOTIFICATION_APP_ID", "101");
        if (rest != null) {
            intent.putExtra("NOTIFICATION_REST", rest);
        }
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receivers registered for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of each SEND_MESSAGE_TO_JS broadcast so far, as push_data/push_extre/app_id. */
    private List<String> toJs() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with the SEND_MESSAGE_TO_JS action count, and each must be
            // restricted to the app's own package.
            if ("com.calritro.tinyshop.SEND_MESSAGE_TO_JS".equals(i.getAction())) {
                assertEquals(app.getPackageName(), i.getPackage()); // for the app alone
                sent.add(i.getStringExtra("push_data") + "/" + i.getStringExtra("push_extre") + "/" + i.getStringExtra("app_id"));
            }
        }
        return sent;
    }

    /** As Android does now: the app's own task is listed as the top one either way; its process tells whether it is in front. */
    private void inFront(boolean front) {
        // Both states list MainActivity as the top task; only the process importance differs,
        // FOREGROUND for front and SERVICE otherwise.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.calritro.tinyshop.MainActivity");
        shadowOf(manager).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void inTheForegroundOnlyPt1AndMessagesWithoutRestStayAway() {
        // In front, pt 1 and a message without rest reach neither JS nor the notification bar; pt
        // 3 and pt 2 both go to JS. Nothing is notified or spoken, even with voiceBroadcast 1.
        inFront(true);
        receive("{\"pt\":\"1\",\"voiceBroadcast\":\"1\",\"speechText\":\"s\"}");
        receive(null);
        assertEquals(0, toJs().size());
        receive("{\"pt\":\"3\",\"voiceBroadcast\":\"1\",\"speechText\":\"s\"}");
        receive("{\"pt\":\"2\"}");
        assertEquals("[m/u/101, m/u/101]", toJs().toString());
        assertEquals(0, notifications().size());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void inTheBackgroundPt2GoesToJsBadRestIsDroppedAndTheRestIsNotified() {
        // In the background, pt 2 goes to JS and the unparsable rest is dropped. No rest, pt 3 and
        // pt 1 are notified, 3 in all, and none starts AudioService.
        inFront(false);
        receive("{\"pt\":\"2\",\"voiceBroadcast\":\"1\",\"speechText\":\"s\"}");
        assertEquals("[m/u/101]", toJs().toString());
        receive("{\"pt\":");
        assertEquals(0, notifications().size());
        receive(null);
        receive("{\"pt\":\"3\",\"voiceBroadcast\":\"0\",\"speechText\":\"s\"}");
        receive("{\"pt\":\"1\"}"); // no voiceBroadcast: notified, not spoken
        assertEquals(3, notifications().size());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(1, toJs().size());
    }

    @Test
    public void bootStartsThePushService() {
        // The boot broadcast starts PushService and stores ic_launcher under KEY_ICON in
        // ServiceManager's preferences.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.mipmap.ic_launcher, ServiceManager.prefs(app).getInt(ServiceManager.KEY_ICON, 0));
    }
}
