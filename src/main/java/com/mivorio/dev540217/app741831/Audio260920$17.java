package com.mivorio.dev540217.app741831;

/**
 * This closes dialog 3 and opens dialog 2 with the fetched details. A null trackInfo leaves
 * artist, album and year blank. The fields must be set before populateTrackInfo reads them.
 */
final class Audio260920$17 implements TrackInfoCallback {
	
	
	final Audio260920 outer;
	final AudioItem item;
	
	Audio260920$17(Audio260920 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfo();
		outer.showingTrackInfo = true;
		outer.resetTrackInfo();
		outer.showDialog(2);

	}

}
