/*
 * Runs a long-lived service that holds one socket to the configured push server on a background
 * thread. It waits 10 seconds after each failure or closed connection, then reconnects. Each line
 * the server sends is parsed as JSON and rebroadcast as an Intent whose extras are the object's
 * members, as strings. App info from start commands is normalised, stored, and written on a single
 * writer thread, both at once and again after each reconnect. The two threads share the current
 * socket and writer, and onDestroy stops both.
 */
package org.elderen.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push client. Keeps a connection to the push server that the asset push.properties names
 * (host, port; the JVM properties push.host and push.port override them), sends it the app info
 * that ServiceManager.updateAppInfo gives, and broadcasts each message that the server pushes as
 * org.elderen.calritro.SHOW_NOTIFICATION.<package> for OwnReceiver. Both ways a line is one JSON
 * object; the members of a pushed one are the broadcast's extras (NOTIFICATION_ID,
 * NOTIFICATION_TITLE, ..., NOTIFICATION_REST as an object or a string).
 */
public class PushService extends Service {

    private static final String LOGTAG = LogUtil.makeLogTag(PushService.class);
    static final String EXTRA_APP_INFO = "APP_INFO";
    /**
     * The pause between the end of one connection attempt and the next, whether the attempt failed
     * or the server closed the stream.
     */
    private static final long RETRY_MS = 10000;

    /** The app info given in this process: sent on each connection, and at once while connected. */
    private final List<String> infos = new ArrayList<String>();
    /**
     * Every write and every access to infos and out runs here, so they need no locking.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /** The connection's writer, used on the writer thread only. */
    private Writer out;
    /**
     * Volatile because the connection thread sets it while onDestroy, on the main thread, closes
     * it.
     */
    private volatile Socket socket;
    private volatile boolean stopped;
    private Thread reader;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; then only the connection thread is started.
        final String info = intent == null ? null : intent.getStringExtra(EXTRA_APP_INFO);
        if (info != null) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parsing and reprinting checks that the info is a JSON object and puts it
                        // on one line, since each line carries one object.
                        String line = new JSONObject(info).toString();
                        // Stored so it is sent again on every later connection; repeated infos are
                        // stored and sent again each time.
                        infos.add(line);
                        write(line);
                    } catch (JSONException e) {
                        Log.w(LOGTAG, "app info is no JSON object: " + info);
                    }
                }
            });
        }
        // One connection thread per service instance; later start commands only queue app info.
        if (reader == null) {
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    keepConnection();
                }
            }, "push");
            reader.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        writer.shutdown();
        if (reader != null) {
            // The interrupt ends the retry sleep; a blocking read ends when the socket is closed
            // below.
            reader.interrupt();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        super.onDestroy();
    }

    private void keepConnection() {
        Properties settings = new Properties();
        try {
            InputStream in = getAssets().open("push.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "no push.properties", e);
            return;
        }
        String host = System.getProperty("push.host", settings.getProperty("host"));
        // parseInt throws on a missing or non-numeric port, and this happens before the loop,
        // outside its catch.
        int port = Integer.parseInt(System.getProperty("push.port", settings.getProperty("port")));
        while (!stopped) {
            try {
                Socket s = new Socket(host, port);
                try {
                    // Published before any read so that onDestroy can close it and unblock
                    // readLine.
                    socket = s;
                    final Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                    // The writer is handed over on the writer thread, which then replays every
                    // stored info, including info queued while out was null.
                    writer.execute(new Runnable() {
                        @Override
                        public void run() {
                            out = w;
                            for (String line : infos) {
                                write(line);
                            }
                        }
                    });
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    // Blocks until a line arrives; null means the server closed the stream, which
                    // ends this connection and leads to the retry pause.
                    for (String line; (line = in.readLine()) != null; ) {
                        broadcast(line);
                    }
                } finally {
                    // After the close, writes on the old writer fail, and write then clears out
                    // until the next connection hands over a new one.
                    s.close();
                }
            } catch (Exception e) {
                // Any failure, such as an unknown host or a refused connection, is logged and
                // retried after the pause.
                Log.w(LOGTAG, "push server " + host + ":" + port + ": " + e);
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                // An interrupt, as sent by onDestroy, ends the thread instead of retrying.
                return;
            }
        }
    }

    private void write(String line) {
        // Nothing is sent while unconnected; the line stays in infos and goes out on the next
        // connection.
        if (out == null) {
            return;
        }
        try {
            out.write(line + "\n");
            out.flush();
        } catch (IOException e) {
            // After a failed write, later writes are skipped until a reconnect hands over a new
            // writer.
            out = null;
        }
    }

    private void broadcast(String line) {
        try {
            JSONObject message = new JSONObject(line);
            Intent intent = new Intent("org.elderen.calritro.SHOW_NOTIFICATION." + getPackageName());
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Nested objects and arrays become their JSON text, and numbers and booleans their
                // string form, so every extra is a String.
                intent.putExtra(key, message.get(key).toString());
            }
            // Stored before the broadcast so Notifier can take the app id by notification id; a
            // message lacking either member stores null in its place.
            Notifier.appIds.put(intent.getStringExtra("NOTIFICATION_ID"), intent.getStringExtra("NOTIFICATION_APP_ID"));
            sendBroadcast(intent);
        } catch (JSONException e) {
            Log.w(LOGTAG, "pushed line is no JSON object: " + line);
        }
    }
}
