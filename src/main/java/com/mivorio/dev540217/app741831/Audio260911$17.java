/*
 * Fills Audio260911's track-info fields from a TrackInfo result, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the AudioItem. Artist, album and year
 * come from the result, or are empty strings when it is null.
 */
package com.mivorio.dev540217.app741831;

final class Audio260911$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

    Audio260911$17(Audio260911 audio260911, AudioItem audioitem)
    {
        this$0 = audio260911;
        item = audioitem;
    }

    final Audio260911 this$0;
    final AudioItem item;
}
