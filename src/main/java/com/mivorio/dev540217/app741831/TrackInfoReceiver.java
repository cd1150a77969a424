/*
 * Fills Audio260929's track-info fields from a fetched TrackInfo and replaces dialog 3 with dialog
 * 2. Title and description always come from the AudioItem given at construction. A null TrackInfo
 * leaves artist, album and year empty, and the shoutcast field is always cleared, as are
 * trackInfoTask and pendingTrackItem.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio260929 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(ti != null)
        {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else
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

    TrackInfoReceiver(Audio260929 _paudio, AudioItem _pcur)
    {
        audio = _paudio;
        item = _pcur;
    }
}
