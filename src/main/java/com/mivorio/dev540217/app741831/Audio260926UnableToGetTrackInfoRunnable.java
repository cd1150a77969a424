/*
 * Posted to the UI thread by Audio260926MetadataListener on any fetch error; closes dialog 3 and
 * shows a long toast.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260926UnableToGetTrackInfoRunnable implements Runnable {
	private final Audio260926 activity;

	Audio260926UnableToGetTrackInfoRunnable(Audio260926 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
