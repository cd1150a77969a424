/*
 * TrackInfoListener for one AudioItem. It closes dialog 3, clears trackInfoTask, fills the
 * activity's trackInfo fields from the item and the optional TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class Audio260909$17 implements TrackInfoListener {
    final Audio260909 this$0;
    final AudioItem audioItem;

    Audio260909$17(Audio260909 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Title and description always come from the AudioItem, whatever the TrackInfo holds.
        this.this$0.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        // Scroll position restarts at the top for each newly shown item.
        this.this$0.trackInfoScrollY = 0;
        // The fields are all set, and the pending item cleared, before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
