/*
 * Receives track info for one item. It closes dialog 3, clears the activity's pending task and
 * item, fills the info fields from the item and the track info, and shows dialog 2. A null track
 * info sets artist, album and year to empty strings instead of keeping an earlier item's values.
 * The Shoutcast field is always cleared and the scroll reset to top.
 */
package com.mivorio.dev540217.app741831;

final class Audio260922$17 implements TrackInfoListener {
    final Audio260922 activity;
    final AudioItem item;

    Audio260922$17(Audio260922 audio260922, AudioItem audioItem) {
        this.activity = audio260922;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
