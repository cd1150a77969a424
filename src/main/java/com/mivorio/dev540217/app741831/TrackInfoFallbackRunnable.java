/*
 * Swaps dialog 3 for dialog 2, filled only from the item: its title and description. Artist,
 * album, year and trackInfoShoutcast are blanked, and the views are refreshed before
 * showingTrackInfo is set.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio260924 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio260924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
