package com.mivorio.dev540217.app741831;

/**
 * Shows the stream status for one item, and keeps the error text only for codes -3 and -1. Every
 * error ends the fetch: $19 closes dialog 3 and says so.
 */
final class Audio260922$16 implements MetadataFetchTask.ErrorListener {
    final Audio260922 activity;
    final AudioItem item;

    Audio260922$16(Audio260922 audio260922, AudioItem audioItem) {
        this.activity = audio260922;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String str, int code) {
        switch (code) {
            // For these two codes the text is stored on the activity. Every other code is dropped.
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                activity.lastBadHtml = str;
                break;
            default:
                break;
        }
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.runOnUiThread(new Audio260922$19(this.activity));
    }
}
