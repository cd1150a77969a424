/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable. TrackLoadListener posts
 * it to the UI thread on any fetch error.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio260929 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audio260929 _paudio)
    {
        audio = _paudio;
    }
}
