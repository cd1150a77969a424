package com.mivorio.dev540217.app741831;

/**
 * Relays fetch results back to the screen that started the fetch.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.ErrorListener {

    final Audio260924 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio260924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String lastHtml, int statusCode) {
        // Only status codes -1 and -3 keep the returned HTML. Every error ends the fetch:
        // TrackInfoErrorRunnable closes dialog 3 and says so.
        switch (statusCode) {
            case MetadataFetchTask.ERROR_UNREACHABLE:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                audio.lastBadHtml = lastHtml;
                break;
        }
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.runOnUiThread(new TrackInfoErrorRunnable(audio));
    }
}
