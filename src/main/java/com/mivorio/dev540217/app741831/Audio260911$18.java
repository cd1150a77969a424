/*
 * Shows dialog 2 for an item with no fetched details. Artist, album, year and shoutcast are
 * blanked, while title and description come from the AudioItem, as in the null-result case of $17.
 */
package com.mivorio.dev540217.app741831;

final class Audio260911$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio260911$18(Audio260911 audio260911, AudioItem audioitem)
    {
        this$0 = audio260911;
        item = audioitem;
    }

    final Audio260911 this$0;
    final AudioItem item;
}
