/*
 * Shows dialog 2 for one item using only its title and description, after closing dialog 3 and
 * clearing the pending task and item. Artist, album, year and the Shoutcast field are set to empty
 * strings so values from an earlier item do not appear.
 */
package com.mivorio.dev540217.app741831;

final class Audio260922$18 implements Runnable {
    final Audio260922 activity;
    final AudioItem item;

    Audio260922$18(Audio260922 audio260922, AudioItem audioItem) {
        this.activity = audio260922;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
