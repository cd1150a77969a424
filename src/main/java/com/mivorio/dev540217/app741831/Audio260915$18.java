package com.mivorio.dev540217.app741831;

/** Shows the track info of an item of Audio260915 without extra details. */
final class Audio260915$18 implements Runnable {
	final Audio260915 owner;
	final AudioItem item;
	Audio260915$18(Audio260915 Audio260915, AudioItem item) {
		super();
		this.owner = Audio260915;
		this.item = item;
	}
	
	@Override
    public final void run() {
		owner.removeDialog(3);
	    owner.trackInfoTask = null;
	    // The panel is shown before the fields are set. Views only change at the refresh below.
	    owner.pendingTrackInfoItem = null;
	    owner.trackInfoTitle = item.title;
	    // No details are fetched on this path, so only the item's own title and description are
	    // shown.
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
    } //end method
}; //end inner class
