/*
 * Listener given to a MetadataFetchTask for one AudioItem. Metadata goes to
 * Audio260909.showTrackInfo together with the captured item. An error clears the activity's
 * trackInfoTask and pendingTrackInfoItem and hands the report to $19.
 */
package com.mivorio.dev540217.app741831;

final class Audio260909$16 implements MetadataFetchTask.ErrorListener {
    final Audio260909 this$0;
    final AudioItem audioItem;

    Audio260909$16(Audio260909 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo2) {
        // The item comes from the constructor, so each fetch needs its own listener instance.
        this.this$0.showTrackInfo(this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String str, int errorCode) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Every error ends the fetch:
        // $19 closes dialog 3 and says so.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                this.this$0.lastBadHtml = str;
                break;
            default:
                break;
        }
        // Both fields are cleared on the calling thread, before $19 runs. runOnUiThread runs $19
        // at once when already on the UI thread and posts it otherwise.
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.runOnUiThread(new Audio260909$19(this.this$0));
    }
}
