/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; $16 posts this on
 * the UI thread after every error.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260922$19 implements Runnable {
    final Audio260922 activity;

    Audio260922$19(Audio260922 audio260922) {
        this.activity = audio260922;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
