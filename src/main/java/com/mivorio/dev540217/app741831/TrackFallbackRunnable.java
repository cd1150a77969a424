package com.mivorio.dev540217.app741831;

final class TrackFallbackRunnable implements Runnable {
    final Audio260929 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Unlike TrackInfoReceiver, this clears the pending item before the fields are filled and
        // before showingTrackInfo is set.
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

    TrackFallbackRunnable(Audio260929 _paudio, AudioItem _pcur)
    {
        audio = _paudio;
        item = _pcur;
    }
}
