/*
 * Removes dialog 3 from the outer Audio260917 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260917$19 implements Runnable {
	final Audio260917 outer;

	Audio260917$19(Audio260917 par1) {

		this.outer = par1;

	}// end constructor

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}// end method
}
