/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, clears the pending fetch, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio260914 activity;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio260914 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset so the new info opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
