/*
 * Builds a multipart/form-data body by hand and streams it over one HttpURLConnection. Every text
 * field becomes a part, then every file is copied in as an octet-stream part, and a closing
 * delimiter ends the body. The request completes once the output stream is closed, and the status
 * code then decides the result.
 */
package com.calritro.crash;

import java.io.OutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts log files to the log server.
 */
public class HttpManager {

    private static final String BOUNDARY = "----CalritroLogBoundary";
    private static final String LINE = "\r\n";

    /**
     * Sends the fields and files as one multipart/form-data POST.
     *
     * @return true when the server answered 2xx
     * @throws IOException when the server cannot be reached
     */
    public static boolean postUploadFile(String url, Map<String, String> fields, Map<String, File> files)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // Opening the output stream starts the request, so the timeouts, method and Content-Type
        // header must all be set before this line.
        OutputStream out = conn.getOutputStream();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                out.write(("--" + BOUNDARY + LINE
                        + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE + LINE
                        + field.getValue() + LINE).getBytes("UTF-8"));
            }
            byte[] buf = new byte[8192];
            for (Map.Entry<String, File> file : files.entrySet()) {
                out.write(("--" + BOUNDARY + LINE
                        + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                        + file.getValue().getName() + "\"" + LINE
                        + "Content-Type: application/octet-stream" + LINE + LINE).getBytes("UTF-8"));
                InputStream in = new FileInputStream(file.getValue());
                try {
                    // The file is copied in chunks of at most 8192 bytes, so its size does not
                    // bound the memory used.
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write(LINE.getBytes("UTF-8"));
            }
            // The closing delimiter adds "--" after the boundary, which tells the server that the
            // last part has ended.
            out.write(("--" + BOUNDARY + "--" + LINE).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        try {
            // Reading the code waits for the server's reply. A 200 or 204 gives true, while a 3xx,
            // 4xx or 5xx gives false rather than an exception.
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            conn.disconnect();
        }
    }
}
