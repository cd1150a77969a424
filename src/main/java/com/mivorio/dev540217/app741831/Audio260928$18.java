package com.mivorio.dev540217.app741831;

final class Audio260928$18
  implements Runnable {

  final Audio260928 this$0;
  
  final AudioItem val$item;
  
  Audio260928$18(Audio260928 audio260928, AudioItem audioItem)
  {
    this.this$0 = audio260928;
        
    this.val$item = audioItem;
  }
  
  @Override
  public final void run() {
    // Matches the null-info path of the TrackInfoListener, except that the pending item is
    // cleared before the fields are reset rather than after.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
