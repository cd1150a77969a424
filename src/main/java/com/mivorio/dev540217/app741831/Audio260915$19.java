package com.mivorio.dev540217.app741831;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio260915$19 implements Runnable {

	Audio260915$19(Audio260915 owner) {
		super();
		this.owner = owner;
	}
	
	final Audio260915 owner;
	@Override
    public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		owner.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();			
    } //end method
}; //end inner class
