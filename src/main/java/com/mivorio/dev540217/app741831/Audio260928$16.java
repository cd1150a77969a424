package com.mivorio.dev540217.app741831;

final class Audio260928$16
  implements DownloadTask.LoadListener {

  final Audio260928 this$0;
  
  final AudioItem val$item;
  
  Audio260928$16(Audio260928 audio260928, AudioItem audioItem)
  {
    this.this$0 = audio260928;

    this.val$item = audioItem;
  }
  
  @Override
  public final void onItemResolved(ExpansionResult expansionResult) {
    this.this$0.showTrackInfo(this.val$item, expansionResult);
  }
  
  /**
   * Error ids -1 and -3 both record the item in lastBadHtml. Any other id is ignored.
   */
  @Override
  public final void onItemError(String item, int errorId) {
    switch(errorId) {
    case -1:
      this.this$0.lastBadHtml = item;
      return;
    case -3:
      this.this$0.lastBadHtml = item;
      return;
    }
  }
}
