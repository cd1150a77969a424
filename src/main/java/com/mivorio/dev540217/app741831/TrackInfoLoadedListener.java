/*
 * Listener that fills the owner's track-info fields from the item and the fetched TrackInfo, then
 * removes dialog 3, populates the views, stops the spinner and shows dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio260913 owner;
	final AudioItem item;

	// constructor
	TrackInfoLoadedListener(Audio260913 owner, AudioItem audioItem) {
		this.owner = owner;

		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		Audio260913.resetTrackInfoViews(owner);

		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio260913.populateTrackInfo(owner);
		owner.showingTrackInfo = true;

		Audio260913.stopRefreshSpinner(owner);

		owner.showDialog(2);
	}

}
