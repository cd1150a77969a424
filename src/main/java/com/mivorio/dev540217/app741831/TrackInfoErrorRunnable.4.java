/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; it is posted
 * to the UI thread.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio260924 audio;

    TrackInfoErrorRunnable(Audio260924 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
