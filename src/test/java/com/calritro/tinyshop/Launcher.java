package com.calritro.tinyshop;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The start (README): the host's part only. Robolectric builds the activity (default MainActivity)
 * through create, start and resume, lets its loopers run a while, then prints the window's view
 * tree and the log (the React Native stand-in's events to JS included) and writes target/screenshot.png.
 * As Android would, it runs the services that the app starts and keeps the app's data between runs;
 * as a user who allowed them would, it grants the manifest's permissions.
 * Usage: mvn -q test-compile exec:exec@launch [-Dactivity=fully.qualified.ActivityClass]
 */
public final class Launcher {
    private static final int RUN_SECONDS = 10;
    /** The app's data between runs (see restoreAppData). */
    private static final Path KEPT = Paths.get("target/app-data");

    public static void main(String[] args) {
        System.setProperty("launcher.activity", args.length > 0 ? args[0] : "com.calritro.tinyshop.MainActivity");
        // real drawing for the screenshot where Robolectric ships its native graphics (not Linux on Arm)
        String arch = System.getProperty("os.arch");
        boolean nativeGraphics = !System.getProperty("os.name").startsWith("Linux") || arch.equals("amd64") || arch.equals("x86_64");
        if (nativeGraphics && System.getProperty("robolectric.graphicsMode") == null) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // nested class: Surefire's default excludes skip it, so it never runs as a test
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            ShadowLog.clear();
            Path data = Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
            restoreAppData(data);
            Application app = RuntimeEnvironment.getApplication();
            Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            Class<? extends Activity> cls =
                    Class.forName(System.getProperty("launcher.activity")).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            for (int i = 0; i < RUN_SECONDS * 4; i++) {   // real time for the app's threads, the same on the looper clock
                runStartedServices();
                Thread.sleep(250);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            saveAppData(data);
            System.out.println("Started " + cls.getName() + " on SDK " + Build.VERSION.SDK_INT
                    + (activity.isFinishing() ? " (finished)" : ""));
            View root = activity.getWindow().getDecorView();
            dump(root, "  ");
            System.out.println("Log:");
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println("  " + "  VDIWEA".charAt(item.type) + "/" + item.tag
                        + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
            }
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Wrote target/screenshot.png");
            }
        }

        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        /** Android's part: each service that the app starts runs (one instance a class). */
        private void runStartedServices() throws ClassNotFoundException {
            for (Intent it; (it = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = it.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    System.out.println("Starting service " + name);
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), it).create());
                }
                services.get(name).withIntent(it).startCommand(0, ++startId);
            }
        }

        /**
         * Android keeps an app's data from start to start in one directory; Robolectric makes a new
         * one each run. So the launcher keeps the data in target/app-data between runs and moves
         * them into the new directory, the old directory's path in the saved preferences too.
         */
        private static void restoreAppData(Path data) throws IOException {
            if (!Files.exists(KEPT.resolve("path"))) {
                return;
            }
            String old = new String(Files.readAllBytes(KEPT.resolve("path")), StandardCharsets.UTF_8);
            copy(KEPT.resolve("data"), data);
            File[] prefs = data.resolve("shared_prefs").toFile().listFiles();
            for (int i = 0; prefs != null && i < prefs.length; i++) {
                String xml = new String(Files.readAllBytes(prefs[i].toPath()), StandardCharsets.UTF_8);
                Files.write(prefs[i].toPath(), xml.replace(old, data.toString()).getBytes(StandardCharsets.UTF_8));
            }
        }

        private static void saveAppData(Path data) throws IOException {
            if (Files.exists(KEPT)) {
                try (Stream<Path> old = Files.walk(KEPT)) {
                    old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            copy(data, KEPT.resolve("data"));
            Files.write(KEPT.resolve("path"), data.toString().getBytes(StandardCharsets.UTF_8));
        }

        private static void copy(Path from, Path to) throws IOException {
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }

        private static void dump(View v, String indent) {
            String id = v.getId() > 0xffffff ? " id=" + v.getResources().getResourceEntryName(v.getId())
                    : v.getId() > 0 ? " id=" + v.getId() : "";   // a resource id, or one set in code
            String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + text
                    + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    dump(((ViewGroup) v).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
