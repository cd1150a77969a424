package com.mivorio.dev540217.app741831;

import android.os.Environment;

final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * External storage, where the cache keeps its files, is there to write.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
