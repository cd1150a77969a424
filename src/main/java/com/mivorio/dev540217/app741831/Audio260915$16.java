package com.mivorio.dev540217.app741831;

/** Receives the loaded result or error for an item of Audio260915. */
final class Audio260915$16 implements ResultLoader.LoadListener {
	final Audio260915 owner;
	final AudioItem item;
	Audio260915$16(Audio260915 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ExpansionResult result) {
    	owner.showTrackInfo(item, result);
    } //end method

	@Override
	public final void onError(String shortDescription, int code) {
		// Only these error codes keep the description.
		switch (code) {
		// Codes -3 and -1 overwrite the owner's previous lastBadHtml. Every other code is dropped.
		case -3:
		case -1: {
			owner.lastBadHtml = shortDescription;
			}
			break;
		}
	} //end method
} //end class
