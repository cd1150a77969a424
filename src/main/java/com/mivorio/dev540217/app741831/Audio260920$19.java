/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the context.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260920$19 implements Runnable {

	final Audio260920 outer;
	
	Audio260920$19(Audio260920 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
