package com.mivorio.dev540217.app741831;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM is the only player type there is.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
