/*
 * Shows the track info dialog using only the item's title and description, leaving artist, album,
 * year and shoutcast empty. It first removes the progress dialog, then sets the activity's fields
 * and prepares the view before opening the dialog.
 */
package com.mivorio.dev540217.app741831;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio260918 m_this;
	private final AudioItem m_item;
	
	ShowTrackInfoRunnable(Audio260918 activity, AudioItem item) {
		m_this = activity;
		m_item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		m_this.removeDialog(3);
		m_this.resetTrackInfo();
		m_this.refreshTrackInfoState();
		m_this.trackInfoTitle = m_item.title;
		m_this.trackInfoArtist = "";
		m_this.trackInfoAlbum = "";
		m_this.trackInfoYear = "";
		m_this.trackInfoShoutcast = "";
		m_this.trackInfoDescription = m_item.description;
		m_this.prepareTrackInfoView();
		m_this.showingTrackInfo = true;
		// dialog 2: track info
		m_this.showDialog(2);
	}

}
