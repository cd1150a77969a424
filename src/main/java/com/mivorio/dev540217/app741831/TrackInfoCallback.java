/*
 * Fills the track-info fields of an Audio260912 from a TrackInfo result for one AudioItem, then
 * removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio260912 audio;
    final AudioItem item;
    
    TrackInfoCallback(final Audio260912 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        audio.removeDialog(3);
            
        // The finished task is cleared first.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // For a null result, artist, album and year are blanked, while the title and description
        // still come from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
