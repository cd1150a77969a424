package com.mivorio.dev540217.app741831;

final class Audio260928$17 implements TrackInfoListener {

  final Audio260928 this$0;
  
  final AudioItem val$item;
  
  Audio260928$17(Audio260928 audio260928, AudioItem audioItem)
  {
    this.this$0 = audio260928;
    this.val$item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Replaces dialog 3 with dialog 2. A null info blanks artist, album and year so no earlier
    // track's values remain. All fields are filled before the pending item is cleared and
    // showDialog(2) is called.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
