package com.mivorio.dev540217.app741831;

/**
 * A null result still shows the dialog, with the title and description and blank artist, album and
 * year.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio260921 audio;
	final AudioItem item;
	TrackInfoReadyListener(Audio260921 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
    @Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed and the fields are filled before setDialogDisplayFields and
		// showDialog(2), so dialog 2 shows these values.
		audio.removeDialog(3);
		audio.dismissDialog();
		audio.trackInfoTitle = item.title;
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
		audio.setDialogDisplayFields();	
		audio.showingTrackInfo = true;
		audio.acquireBlankScreenWakeLock();
    	audio.showDialog(2);
	}
}
