/*
 * Fetches a live stream's 7.html status page on a background thread and parses it into a
 * TrackInfo2. doInBackground resolves /7.html against the stream's host, reads the whole body and
 * calls parse. On failure it sets errorCode to tell an unreachable host from a page that is not a
 * status page. onPostExecute then hands the listener either the status or the URI with that code.
 */
package com.mivorio.dev540217.app741831;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its host's 7.html page, whose body is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, TrackInfo2> implements BackgroundTask {
    /**
     * Cleared on cancel, so nothing reaches the listener afterwards.
     */
    private MetadataFetchTask.ErrorListener listener;
    /**
     * Kept so a failure can be reported against the stream that was asked for.
     */
    private String uri;
    /**
     * Written in the background and read in onPostExecute. It is 0 after a successful parse.
     */
    private int errorCode;

    ShoutcastInfoTask(MetadataFetchTask.ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Status pages are served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Waits at most 30 s to connect and 60 s between reads.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // A non-success HTTP status makes getInputStream throw an IOException, which is
            // reported as unreachable.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                TrackInfo2 info = parse(page.toString("UTF-8"));
                // A host that answered but did not send the seven fields gets its own code,
                // distinct from unreachable.
                errorCode = info == null ? MetadataFetchTask.ERROR_NOT_STATUS_PAGE : 0;
                return info;
            } finally {
                // Runs whether or not reading failed, so the connection is released either way.
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            errorCode = MetadataFetchTask.ERROR_UNREACHABLE;
            return null;
        }
    }

    /**
     * The status in a 7.html page, or null when the page is not one.
     */
    static TrackInfo2 parse(String page) {
        // Strips all tags and splits into at most 7 fields, so commas in the song title survive.
        // E.g. "<body>3,1,10,32,5,128,Artist, Live</body>" gives fields[6] = "Artist, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status page.
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo2 info = new TrackInfo2();
            // Any of the first six fields that is not an integer ends in null through the catch
            // below.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the status, stored as online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // Once the task is cancelled, neither outcome is delivered.
        if (!isCancelled() && listener != null) {
            if (info != null) {
                listener.onMetadata(info);
            } else {
                listener.onError(uri, errorCode);
            }
        }
    }
}
