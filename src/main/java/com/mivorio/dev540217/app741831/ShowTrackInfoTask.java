/*
 * Shows the track-info dialog using only the item's own title and description; artist, album, year
 * and shoutcast are cleared and any pending request is dropped. Dialog 3 is removed first, then
 * dialog 2 is shown.
 */
package com.mivorio.dev540217.app741831;

final class ShowTrackInfoTask implements Runnable {
	final Audio260921 audio;
	final AudioItem item;
	ShowTrackInfoTask(Audio260921 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
