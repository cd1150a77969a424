package com.mivorio.dev540217.app741831;

final class TrackInfoFetchListener implements TrackInfoFetcher.ErrorListener
{
  final Audio260930 outer;
  final AudioItem item;

  TrackInfoFetchListener(final Audio260930 ai, final AudioItem ai2)
  {
    this.outer = ai;
    this.item = ai2;
  }

  @Override
  public final void onTrackInfoFetched(TrackInfo2 info)
  {
    this.outer.showTrackInfo(this.item, info);
  }

  @Override
  public final void onFetchError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the returned HTML on the outer object as lastBadHtml. Every error
    // ends the fetch: TrackInfoFailureToast closes dialog 3 and says so.
    switch (errorCode)
    {
    case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
    case MetadataFetchTask.ERROR_UNREACHABLE:
    {
      this.outer.lastBadHtml = html;
      break;
    }
    default:
      break;
    }
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.runOnUiThread(new TrackInfoFailureToast(this.outer));
  }
}
