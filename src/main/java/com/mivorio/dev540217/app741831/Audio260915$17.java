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
	    owner.resetTrackInfo();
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
	    // Views are refreshed only after every field is set, so they never show a partial mix.
	    owner.refreshTrackInfoViews();
	    owner.showingTrackInfo = true;
	    owner.showTrackInfoPanel();
	    owner.showDialog(2);
	} //end method
} //end class
