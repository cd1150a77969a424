/*
 * Fills the outer Audio260917's info fields for one AudioItem with only its title and URL, leaving
 * the rest empty, then marks them ready and shows dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class Audio260917$18 implements Runnable {
	final Audio260917 outer;

	final AudioItem item;

	Audio260917$18(Audio260917 par1, AudioItem paramAudioItem) {
		this.outer = par1;
		this.item = paramAudioItem;

	}// end constructor

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio260917.access$5100(this.outer);
		// Here access$5300 runs before the fields are filled, which is earlier than in the
		// TrackInfo listener.
		Audio260917.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		Audio260917.access$4900(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}// end method
}
