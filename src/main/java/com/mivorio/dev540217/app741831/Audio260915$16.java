package com.mivorio.dev540217.app741831;

/** Receives the loaded result or error for an item of Audio260915. */
final class Audio260915$16 implements MetadataFetchTask.ErrorListener {
	final Audio260915 owner;
	final AudioItem item;
	Audio260915$16(Audio260915 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo2 result) {
    	owner.showTrackInfo(item, result);
    } //end method

	@Override
	public final void onError(String shortDescription, int code) {
		// Only these error codes keep the description. Every error ends the fetch: $19 closes dialog 3
		// and says so.
		switch (code) {
		// Codes -3 and -1 overwrite the owner's previous lastBadHtml. Every other code is dropped.
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_UNREACHABLE: {
			owner.lastBadHtml = shortDescription;
			}
			break;
		}
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.runOnUiThread(new Audio260915$19(owner));
	} //end method
} //end class
