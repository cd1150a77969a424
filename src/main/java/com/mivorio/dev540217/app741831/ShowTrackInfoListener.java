package com.mivorio.dev540217.app741831;

final class ShowTrackInfoListener implements MetadataFetchTask.ErrorListener {
    final Audio260914 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio260914 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int error) {
        // Only codes -3 and -1 keep the text as lastBadHtml. Every error ends the fetch:
        // TrackInfoFailureRunnable closes dialog 3 and says so.
        if (-3 == error ||
                -1 == error) {
            activity.lastBadHtml = s;
        }
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.runOnUiThread(new TrackInfoFailureRunnable(activity));
    }
}
