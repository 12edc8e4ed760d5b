// Stand-in for the app's update and file server: serves the files of a folder over HTTP.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * GET /a/b?query answers with the file a/b of the folder (the query is ignored), 404 when there
 * is none: update metadata (e.g. version/get), JS bundles, APK and image files.
 */
public class UpdateServer {

    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    /** Serves folder on 127.0.0.1:port (0: a free port). */
    public static UpdateServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server, folder);
        server.start();
        return new UpdateServer(server);
    }

    /** Serves folder at the root of server (the paths of its other contexts aside). */
    public static void serve(HttpServer server, final File folder) {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File root = folder.getCanonicalFile();
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                System.out.println("update server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    String name = file.getName();
                    String type = URLConnection.guessContentTypeFromName(name);
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive"
                            : name.endsWith(".jsbundle") ? "application/javascript"
                            : type != null ? type : "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                exchange.close();
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on 127.0.0.1:" + server.port() + " serving " + new File(args[1]).getAbsolutePath());
    }
}
