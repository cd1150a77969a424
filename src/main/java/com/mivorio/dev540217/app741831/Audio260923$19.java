/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; $16 posts this on the
 * UI thread after any error.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260923$19 implements Runnable {
	final Audio260923 audio260923;

	Audio260923$19(Audio260923 audio) {
		this.audio260923 = audio;
	}

	@Override
	public final void run() {
		audio260923.removeDialog(3);
		Toast.makeText(audio260923, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
