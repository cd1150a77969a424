package com.mivorio.dev540217.app741831;

/**
 * What the download cache knows of one uri.
 */
class CacheItem {
    /** Sent by name in the cache's STATUS_CHANGE broadcast: do not rename */
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** A downloaded file is recorded for the uri */
    boolean persistent;
    CacheItem.CacheState state = CacheState.NONE;
    /** The local file path */
    String path;
    /** A stored number, such as a remembered playback position */
    int value;

    static CacheItem empty() {
        return EMPTY;
    }
}
