/*
 * Removes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio260918 m_this;
	
	TrackInfoErrorRunnable(Audio260918 activity) {
		m_this = activity;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		m_this.removeDialog(3);
		Toast.makeText(m_this, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();		
	}

}
