/*
 * Handles the result of a track info fetch for one item by filling the activity's track info
 * fields and opening the track info dialog. Artist, album and year come from the result, or are
 * empty when it is null.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoFetchListener implements TrackInfoListener {
	private final Audio260918 m_this;
	private final AudioItem m_item;

	TrackInfoFetchListener(Audio260918 activity, AudioItem item) {
		m_this = activity;
		m_item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: getting track info
		m_this.removeDialog(3);
		// Clears the finished fetch task and, further down, the pending item.
		m_this.trackInfoTask = null;
		m_this.trackInfoTitle = m_item.title;
		if (trackInfo != null) {
			m_this.trackInfoArtist = trackInfo.artist;
			m_this.trackInfoAlbum = trackInfo.album;
			m_this.trackInfoYear = trackInfo.year;				
		} else {
			m_this.trackInfoArtist = "";
			m_this.trackInfoAlbum = "";
			m_this.trackInfoYear = "";				
		}
		m_this.trackInfoShoutcast = "";
		m_this.trackInfoDescription = m_item.description;
		// Starts the info text at the top for each new result.
		m_this.trackInfoScrollY = 0;
		m_this.showingTrackInfo = true;
		m_this.pendingTrackInfoItem = null;
		// dialog 2: track info
		m_this.showDialog(2);
	}

}
