/*
 * Reads the tags of a remote file on a background thread and hands them to a TrackInfoListener on
 * the main thread. doInBackground points a MediaMetadataRetriever at the URI and passes it to
 * MetadataLoader.readTags. A file that cannot be read yields TrackInfo.empty() rather than null.
 * Cancelling drops the listener, so nothing is delivered after that.
 */
package com.mivorio.dev540217.app741831;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, as MetadataLoader does for an asset.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements BackgroundTask {
    /**
     * Set to null by onCancelled, so a cancelled task keeps no reference to its listener.
     */
    private TrackInfoListener listener;

    RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * TrackInfo.empty() when the file cannot be read.
     */
    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map, so the request carries no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MetadataLoader.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            // Runs after either result, so the retriever is released whether the read worked or
            // failed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Checks both flags, so a task cancelled after its work finished still reports nothing.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
