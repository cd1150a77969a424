/*
 * Fills the track-info fields of Audio260923 from a fetched TrackInfo and the item captured at
 * creation, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class Audio260923$17 implements TrackInfoListener {
	final Audio260923 audio260923;
	final AudioItem item;

	Audio260923$17(Audio260923 audio, AudioItem item) {
		this.audio260923 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio260923.removeDialog(3);
		audio260923.trackInfoTask = null;
		audio260923.trackInfoTitle = item.title;

		// A null result still opens dialog 2, with blank artist, album and year and the item's own
		// title and description.
		if (trackInfo != null) {
			audio260923.trackInfoArtist = trackInfo.artist;
			audio260923.trackInfoAlbum = trackInfo.album;
			audio260923.trackInfoYear = trackInfo.year;
		} else {
			audio260923.trackInfoArtist = "";
			audio260923.trackInfoAlbum = "";
			audio260923.trackInfoYear = "";
		}

		audio260923.trackInfoShoutcast = "";
		audio260923.trackInfoDescription = item.description;
		audio260923.trackInfoScrollY = 0;
		audio260923.showingTrackInfo = true;
		audio260923.pendingTrackInfoItem = null;
		audio260923.showDialog(2);
	}
}
