/*
 * Receives the result of a track-info lookup and shows it in dialog 2. Artist, album and year come
 * from the result, while title and description come from the item. The running task and the
 * pending item are cleared so a new lookup can start.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio260921 audio;
	final AudioItem item;
	TrackInfoReadyListener(Audio260921 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
    @Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed and the fields are filled before showDialog(2), so dialog 2 shows
		// these values.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, but the dialog still opens with the
		// item's title and description.
		if(result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;	
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
    	audio.showDialog(2);
	}
}
