package com.mivorio.dev540217.app741831;

/**
 * How a stream-status fetch reports.
 */
final class MetadataFetchTask {
    /** The status page could not be fetched */
    static final int ERROR_UNREACHABLE = -1;
    /** The page fetched is not a status page */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private MetadataFetchTask() {
    }

    interface ErrorListener {
        void onMetadata(TrackInfo2 info);

        /**
         * text is the uri of the stream whose status could not be had.
         */
        void onError(String text, int code);
    }
}
