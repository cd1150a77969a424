/*
 * Closes dialog 3, clears the activity's pending fetch, and fills the track-info fields from the
 * item alone, with blank artist, album, year and shoutcast. It then opens dialog 2 scrolled to the
 * top.
 */
package com.mivorio.dev540217.app741831;

final class Audio260926ShowTrackInfoRunnable implements Runnable {
    private final Audio260926 activity;
    private final AudioItem item;

    Audio260926ShowTrackInfoRunnable(Audio260926 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
