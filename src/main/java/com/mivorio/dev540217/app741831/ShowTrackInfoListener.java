package com.mivorio.dev540217.app741831;

final class ShowTrackInfoListener implements DownloadTask.LoadListener {
    final Audio260914 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio260914 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onLoaded(ExpansionResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int error) {
        // Only codes -3 and -1 keep the text as lastBadHtml; other errors are ignored.
        if (-3 == error ||
                -1 == error) {
            activity.lastBadHtml = s;
        }
    }
}
