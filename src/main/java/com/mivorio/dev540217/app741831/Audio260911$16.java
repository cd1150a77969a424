/*
 * Receives the outcome of a metadata fetch for one AudioItem on behalf of Audio260911. A result
 * goes to showTrackInfo, while an error clears the pending fetch and shows a failure message.
 */
package com.mivorio.dev540217.app741831;

final class Audio260911$16
    implements MetadataFetchTask.ErrorListener
{

    @Override
    public final void onMetadata(TrackInfo2 expansionresult)
    {
        this$0.showTrackInfo(item, expansionresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text, as lastBadHtml. Every error ends the fetch:
        // $19 closes dialog 3 and says so.
        switch (i)
        {
        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: 
        case MetadataFetchTask.ERROR_UNREACHABLE: 
            this$0.lastBadHtml = s;
            break;

        default:
            break;
        }
        // The fetch and its item are cleared before the UI update is posted with runOnUiThread,
        // since $19 removes a dialog and shows a toast.
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.runOnUiThread(new Audio260911$19(this$0));
    }

    Audio260911$16(Audio260911 audio260911, AudioItem audioitem)
    {
        this$0 = audio260911;
        item = audioitem;
    }

    final Audio260911 this$0;
    final AudioItem item;
}
