package com.mivorio.dev540217.app741831;

/**
 * Shows the expansion result for one item, and keeps the error text only for codes -3 and -1.
 */
final class Audio260922$16 implements DownloadTask.LoadListener {
    final Audio260922 activity;
    final AudioItem item;

    Audio260922$16(Audio260922 audio260922, AudioItem audioItem) {
        this.activity = audio260922;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ExpansionResult expansionResult) {
        this.activity.showTrackInfo(this.item, expansionResult);
    }

    @Override
    public final void onError(String str, int code) {
        switch (code) {
            // For these two codes the text is stored on the activity. Every other code is dropped.
            case -3:
            case -1:
                activity.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
