package com.mivorio.dev540217.app741831;

/** Shows the track info of an item of Audio260915 once it is received. */
final class Audio260915$17 implements TrackInfoListener {

	final Audio260915 owner;
	final AudioItem item;
	Audio260915$17(Audio260915 Audio260915, AudioItem item) {
		super();
		this.owner = Audio260915;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before fields are reset and dialog 2 is shown.
		owner.removeDialog(3);
	    owner.trackInfoTask = null;
	    owner.trackInfoTitle = item.title;
		// A null track info blanks artist, album and year, so nothing from an earlier track is
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    // The view starts at the top once every field is set.
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.pendingTrackInfoItem = null;
	    owner.showDialog(2);
	} //end method
} //end class
