/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string. TrackLoadCallback runs it through runOnUiThread.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final MivorioActivity audio;

    TrackInfoErrorRunnable(final MivorioActivity audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() 
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
