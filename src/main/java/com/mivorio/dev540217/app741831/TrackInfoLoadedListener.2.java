/*
 * Handles a finished lookup by closing dialog 3, clearing metadataTask and pendingItem, and
 * filling the dialog 2 fields from the item's title and description plus the artist, album and
 * year from trackInfo. A null trackInfo leaves those three empty, and trackInfoScrollY is reset to
 * 0 before dialog 2 opens.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio260924 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio260924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
