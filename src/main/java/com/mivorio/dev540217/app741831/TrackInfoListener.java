package com.mivorio.dev540217.app741831;

/**
 * Told the tags of a file.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
