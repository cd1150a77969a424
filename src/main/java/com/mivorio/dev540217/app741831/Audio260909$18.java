/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, after
 * closing dialog 3 and clearing trackInfoTask.
 */
package com.mivorio.dev540217.app741831;

final class Audio260909$18 implements Runnable {
    final Audio260909 this$0;
    final AudioItem audioItem;

    Audio260909$18(Audio260909 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Unlike the callback path, the pending item is cleared here before the fields are set.
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast are blanked, so nothing from an earlier item stays in
        // dialog 2.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        // The scroll position resets to the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
