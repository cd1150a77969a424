package com.mivorio.dev540217.app741831;

final class Audio260928$16
  implements MetadataFetchTask.ErrorListener {

  final Audio260928 this$0;
  
  final AudioItem val$item;
  
  Audio260928$16(Audio260928 audio260928, AudioItem audioItem)
  {
    this.this$0 = audio260928;

    this.val$item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackInfo2 trackInfo2) {
    this.this$0.showTrackInfo(this.val$item, trackInfo2);
  }
  
  /**
   * Error ids -1 and -3 both record the item in lastBadHtml. Every error ends the fetch: $19
   * closes dialog 3 and says so.
   */
  @Override
  public final void onError(String item, int errorId) {
    switch(errorId) {
    case MetadataFetchTask.ERROR_UNREACHABLE:
      this.this$0.lastBadHtml = item;
      break;
    case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
      this.this$0.lastBadHtml = item;
      break;
    }
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.runOnUiThread(new Audio260928$19(this.this$0));
  }
}
