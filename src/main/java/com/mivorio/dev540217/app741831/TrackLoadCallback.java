package com.mivorio.dev540217.app741831;

/**
 * Passes the result of a track load to the Audio260912 screen.
 */
final class TrackLoadCallback implements MetadataFetchTask.ErrorListener
{
    final Audio260912 audio;
    final AudioItem item;
    
    TrackLoadCallback(final Audio260912 audio, final AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackInfo2 result) 
    {
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String html, int errorCode) 
    {
        // Codes -3 and -1 both store the returned HTML in lastBadHtml. Every error ends the fetch:
        // TrackInfoErrorRunnable closes dialog 3 and says so.
        switch (errorCode)
        {
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                // Fall through intentionally.
                
            case MetadataFetchTask.ERROR_UNREACHABLE:
                audio.lastBadHtml = html;
                break;
        }
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.runOnUiThread(new TrackInfoErrorRunnable(audio));
    }
}
