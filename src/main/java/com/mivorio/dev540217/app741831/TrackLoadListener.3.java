package com.mivorio.dev540217.app741831;

final class TrackLoadListener implements TrackLoader.LoadListener {
    final Audio260929 audio;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(ExpansionResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String description, int statusCode)
    {
        switch(statusCode)
        {
            // Only status codes -3 and -1 keep the description in lastBadHtml. Any other error is
            // ignored.
            case -3:
            case -1:
                audio.lastBadHtml = description;
                break;
            default:
                break;
        }
    }

    TrackLoadListener(Audio260929 _paudio, AudioItem _pcur)
    {
        audio = _paudio;
        item = _pcur;
    }
}
