package com.mivorio.dev540217.app741831;

/**
 * How the download cache is kept.
 */
final class AudioCacheSettings {
    /** A download stays recorded as long as its file is there */
    private static final boolean PERSISTENT_CACHE = true;
    /** Queued tracks start downloading on their own */
    private static final boolean AUTO_DOWNLOAD = false;

    private AudioCacheSettings() {
    }

    static boolean isPersistentCacheEnabled() {
        return PERSISTENT_CACHE;
    }

    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
