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
    public final void onResult(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String lastHtml, int statusCode) {
        // Only status codes -1 and -3 keep the returned HTML; every other code is ignored.
        switch (statusCode) {
            case -1:
            case -3:
                audio.lastBadHtml = lastHtml;
                break;
        }
    }
}
