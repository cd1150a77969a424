/*
 * Fills the outer Audio260917's info fields for one AudioItem from the TrackInfo it receives,
 * marks them ready and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class Audio260917$17 implements TrackInfoListener {
	final Audio260917 outer;

	final AudioItem item;

	Audio260917$17(Audio260917 par1, AudioItem paramAudioItem) {
		this.outer = par1;
		this.item = paramAudioItem;

	}// end constructor

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.outer.removeDialog(3);
		Audio260917.access$5100(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null TrackInfo still yields the dialog: artist, album and genre become empty strings,
		// while title and URL always come from the item.
		if (paramTrackInfo != null) {
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoGenre = paramTrackInfo.genre;
		}// end if
		else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}// end else
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;

		Audio260917.access$4900(this.outer);
		// The ready flag is set after access$4900 and before access$5300 and the dialog are shown.
		this.outer.trackInfoReady = true;

		Audio260917.access$5300(this.outer);
		this.outer.showDialog(2);
	}// end method
}
