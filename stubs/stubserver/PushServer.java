// Stand-in for the push server of org.elderen.client.PushService: keeps the apps' connections, records the app info they send, pushes the operator's messages.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One JSON object a line over TCP both ways. Each line an app sends (its app info) is appended to
 * appinfo.jsonl in the folder; each message the operator gives is written to every connection.
 */
public class PushServer {

    private final ServerSocket server;
    private final File appInfoFile;
    private final List<Writer> connections = new CopyOnWriteArrayList<Writer>();
    private final BlockingQueue<String> appInfo = new LinkedBlockingQueue<String>();

    private PushServer(ServerSocket server, File folder) {
        this.server = server;
        folder.mkdirs();
        this.appInfoFile = new File(folder, "appinfo.jsonl");
        Thread t = new Thread(this::accept, "push-server");
        t.setDaemon(true);
        t.start();
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one). */
    public static PushServer start(int port, File folder) throws IOException {
        return new PushServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), folder);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Writer w : connections) {
            w.close();
        }
    }

    /** Waits up to timeoutMs for an app to be connected. */
    public synchronized boolean awaitConnection(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (connections.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return !connections.isEmpty();
    }

    /** Pushes one message (a JSON object on one line) to every connection; returns their number. */
    public int push(String message) {
        int sent = 0;
        for (Writer w : connections) {
            try {
                synchronized (w) {
                    w.write(message.trim() + "\n");
                    w.flush();
                }
                sent++;
            } catch (IOException e) {
                connections.remove(w);
            }
        }
        return sent;
    }

    /** The next app info line received (in order), or null after timeoutMs. */
    public String takeAppInfo(long timeoutMs) throws InterruptedException {
        return appInfo.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "push-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Writer w = null;
        try (Socket socket = s) {
            w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            synchronized (this) {
                connections.add(w);
                notifyAll();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (appInfoFile) {
                    try (OutputStream out = new FileOutputStream(appInfoFile, true)) {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                appInfo.add(line);
                System.out.println("app info: " + line);
            }
        } catch (IOException e) {
            // the app went away
        } finally {
            connections.remove(w);
        }
    }

    /** java -cp target/classes stubserver.PushServer <port> <folder>; then one message a line on stdin. */
    public static void main(String[] args) throws IOException {
        PushServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("push server on 127.0.0.1:" + server.port() + "; type one JSON message a line to push it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                System.out.println("pushed to " + server.push(line) + " connection(s)");
            }
        }
        server.stop();
    }
}
