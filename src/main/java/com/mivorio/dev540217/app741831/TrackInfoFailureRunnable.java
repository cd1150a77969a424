/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text;
 * ShowTrackInfoListener posts it through runOnUiThread.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio260914 activity;

    TrackInfoFailureRunnable(Audio260914 _activity) {
        activity = _activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
