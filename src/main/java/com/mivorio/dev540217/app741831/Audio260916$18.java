package com.mivorio.dev540217.app741831;

final class Audio260916$18
  implements Runnable
{

  final Audio260916 this_Audio260916;
  final AudioItem itemX;
  
  // Constructor
  Audio260916$18(Audio260916 this_outer, AudioItem itemx)
  { super();
    this_Audio260916 = this_outer;
    itemX = itemx;
  }
  
  // Shows the track info dialog with only the item's title and description
  @Override
  public final void run()
  { this_Audio260916.removeDialog(3);
    // Clearing and blanking the artist, album and year ensures that no earlier track's values show
    // beside this item's title.
    Audio260916.clearTrackInfo(this_Audio260916);
    Audio260916.resetDialogState(this_Audio260916);
    this_Audio260916.trackTitle = itemX.title;
    this_Audio260916.trackArtist = "";
    this_Audio260916.trackAlbum = "";
    this_Audio260916.trackYear = "";
    this_Audio260916.trackShoutcast = "";
    this_Audio260916.trackDescription = itemX.description;
    Audio260916.fillTrackInfoViews(this_Audio260916);
    this_Audio260916.trackInfoShown = true;
    this_Audio260916.showDialog(2);
  }
    
}
