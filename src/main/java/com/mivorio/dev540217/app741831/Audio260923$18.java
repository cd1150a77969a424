/*
 * Shows the same dialog as $17 with no fetched data: it clears the pending task and item, takes
 * the title and description from the captured item, and blanks the rest.
 */
package com.mivorio.dev540217.app741831;

final class Audio260923$18 implements Runnable {
	final Audio260923 audio260923;
	final AudioItem item;

	Audio260923$18(Audio260923 audio, AudioItem item) {
		this.audio260923 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio260923.removeDialog(3);
		audio260923.trackInfoTask = null;
		audio260923.pendingTrackInfoItem = null;
		audio260923.trackInfoTitle = item.title;
		audio260923.trackInfoArtist = "";
		audio260923.trackInfoAlbum = "";
		audio260923.trackInfoYear = "";
		audio260923.trackInfoShoutcast = "";
		audio260923.trackInfoDescription = item.description;
		audio260923.trackInfoScrollY = 0;
		audio260923.showingTrackInfo = true;
		audio260923.showDialog(2);
	}
}
