/*
 * Takes the result of a track-info fetch: it closes dialog 3, fills the activity's track-info
 * fields from the item and the result, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev540217.app741831;

final class Audio260926TrackInfoCallback implements TrackInfoListener {

    private final Audio260926 activity;
    private final AudioItem item;


	Audio260926TrackInfoCallback(Audio260926 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		AudioItem item = this.item;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        Audio260926 audioActivity = this.activity;
        audioActivity.showDialog(2);
    }
}
