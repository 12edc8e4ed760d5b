package com.calritro.react;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File downloads over HTTP.
 */
public class HttpUtil {

    /** Told the percentage downloaded whenever it changes; it may throw to stop the download. */
    public interface ProgressListener {
        void onProgress(int percent) throws IOException;
    }

    /**
     * Downloads url into file on a new thread, then calls onFinish(file's path) or onError on that
     * thread.
     */
    public static void HttpDownLoadFile(final String url, final File file, final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, file, null);
                } catch (Exception e) {
                    listener.onError(e);
                    return;
                }
                listener.onFinish(file.getPath());
            }
        }).start();
    }

    /**
     * Downloads url into file on the calling thread. The body goes to a temporary file first, so a
     * failed download leaves file as it was.
     */
    public static void download(String url, File file, ProgressListener progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            int total = conn.getContentLength();
            File parent = file.getAbsoluteFile().getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            File tmp = new File(file.getPath() + ".tmp");
            try {
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n, last = -1;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != null && percent != last) {
                            progress.onProgress(percent);
                            last = percent;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot write " + file);
            }
        } finally {
            conn.disconnect();
        }
    }
}
