/*
 * Shows track info built from the AudioItem alone: it clears the task and the pending item, takes
 * the title and description from the item, blanks the other fields, resets the scroll to the top,
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoRunnable implements Runnable
{
    final Audio260912 audio;
    final AudioItem item;

    TrackInfoRunnable(final Audio260912 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        
    }
}
