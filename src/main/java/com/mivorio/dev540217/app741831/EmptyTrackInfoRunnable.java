/*
 * Runnable that shows track info with only the item's title and description. It removes dialog 3,
 * resets the views, stops the refresh spinner and clears artist, album, year and Shoutcast text,
 * then fills the views, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio260913 owner;
	final AudioItem item;

	// constructor
	EmptyTrackInfoRunnable(Audio260913 owner, AudioItem audioItem) {
		this.owner = owner;

		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio260913.resetTrackInfoViews(owner);

		Audio260913.stopRefreshSpinner(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio260913.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
