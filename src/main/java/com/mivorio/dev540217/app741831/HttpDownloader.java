package com.mivorio.dev540217.app741831;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP.
 */
final class HttpDownloader {

    /**
     * Told the size of the download, when known, and the bytes downloaded so far.
     */
    interface ProgressCallback {
        /**
         * True cancels the download.
         */
        boolean onProgress(long downloaded);

        void addBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * A GET of url accepting the given content types, with the given User-Agent when not null.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectMillis, int readMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectMillis);
        connection.setReadTimeout(readMillis);
        return connection;
    }

    /**
     * Whether the answer's content type, without its parameters, is one of mimeTypes.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the answer's body to the file. A cancelled download leaves no file behind.
     */
    static void download(HttpURLConnection connection, File to, ProgressCallback callback) throws IOException {
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            if (connection.getContentLength() > 0) {
                callback.addBytes(connection.getContentLength());
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    cancelled = callback.onProgress(downloaded);
                }
            }
            if (cancelled) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
