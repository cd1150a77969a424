package com.mivorio.dev540217.app741831;

final class TrackLoadListener implements MetadataFetchTask.ErrorListener {
    final Audio260929 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo2 result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String description, int statusCode)
    {
        switch(statusCode)
        {
            // Only status codes -3 and -1 keep the description in lastBadHtml. Every error ends
            // the fetch: TrackInfoErrorRunnable closes dialog 3 and says so.
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                audio.lastBadHtml = description;
                break;
            default:
                break;
        }
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.runOnUiThread(new TrackInfoErrorRunnable(audio));
    }

    TrackLoadListener(Audio260929 _paudio, AudioItem _pcur)
    {
        audio = _paudio;
        item = _pcur;
    }
}
