/*
 * Closes dialog 3 and clears the pending fetch, then opens dialog 2 with the item's title and
 * description and blank artist, album, year and shoutcast fields.
 */
package com.mivorio.dev540217.app741831;

final class Audio260920$18 implements Runnable {
	
	
	final Audio260920 outer;
	final AudioItem item;
	
	Audio260920$18(Audio260920 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
