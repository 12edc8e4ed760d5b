// Stand-in for the app's update and file server: serves the files of a folder over HTTP or HTTPS.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

    /** Serves folder over HTTPS on 127.0.0.1:port with the key and certificate of a PKCS12 keystore. */
    public static UpdateServer start(int port, File folder, File keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(server, folder);
        server.start();
        return new UpdateServer(server);
    }

    /** Serves folder at the root of server. */
    private static void serve(HttpServer server, final File folder) {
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

    /** Arguments: port folder [keystore password] (HTTPS with a keystore, else HTTP). */
    public static void main(String[] args) throws Exception {
        UpdateServer server = args.length > 3
                ? start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3].toCharArray())
                : start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on 127.0.0.1:" + server.port() + " serving " + new File(args[1]).getAbsolutePath());
    }
}
