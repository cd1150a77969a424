package com.mivorio.dev540217.app741831;

/**
 * The status of a live stream's server, as its 7.html page gives it.
 */
class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    int currentListeners;
    /** Not 0 while the stream is on the air */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /** The song on the air */
    String songTitle = "";

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The song on the air, or "".
     */
    String getDescription() {
        return songTitle;
    }
}
