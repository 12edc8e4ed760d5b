// Stands in for the app's log server (monitor host): multipart uploads at /app and /funcLog.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores each multipart upload as received in folder/NNNN-app/ or folder/NNNN-funcLog/ (numbered
 * in arrival order): its form fields as "name=value" lines in fields.txt, each file part under its
 * own file name. Answers 200 to a multipart upload, 400 to anything else, 404 off those paths.
 */
public class LogServer {
    private final HttpServer server;
    private final File folder;
    private int count;

    public LogServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        String[] old = folder.list();
        count = old == null ? 0 : old.length;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app", this::handle);
        server.createContext("/funcLog", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        int status = 404;
        if (path.equals("/app") || path.equals("/funcLog")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            status = "POST".equals(ex.getRequestMethod()) && b.find()
                    && store(path.substring(1), body, b.group(1)) ? 200 : 400;
        }
        byte[] answer = (status == 200 ? "ok" : "error " + status).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized boolean store(String endpoint, byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + boundary;
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder fields = new StringBuilder();
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int start = at + delimiter.length();
            int headEnd = text.indexOf("\r\n\r\n", start);
            int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headEnd + 4);
            if (next < 0) {
                return false;
            }
            String head = text.substring(start, headEnd);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                files.put(new File(file.group(1)).getName(), value);
            } else if (name.find()) {
                fields.append(name.group(1)).append('=')
                        .append(new String(value, StandardCharsets.UTF_8)).append('\n');
            }
            at = next + 2;
        }
        if (at < 0) {
            return false;
        }
        File dir = new File(folder, String.format("%04d-%s", ++count, endpoint));
        dir.mkdirs();
        files.put("fields.txt", fields.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            try (OutputStream out = new FileOutputStream(new File(dir, f.getKey()))) {
                out.write(f.getValue());
            }
        }
        return true;
    }

    /** java stubserver.LogServer port folder */
    public static void main(String[] args) throws IOException {
        LogServer s = new LogServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println("log server on 127.0.0.1:" + s.getPort() + ", uploads in " + args[1]);
    }
}
