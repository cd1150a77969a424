package com.mivorio.dev540217.app741831;

final class Audio260916$17
  implements TrackInfoListener
{

  final Audio260916 this_Audio260916;
  final AudioItem itemX;
  
  // Constructor
  Audio260916$17(Audio260916 this_outer, AudioItem itemx)
  { super();
    this_Audio260916 = this_outer;
    itemX = itemx;
  }
  
  // Callback result
  // Shows the track info (empty fields when null) in a dialog
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {  this_Audio260916.removeDialog(3);
     // The finished task is cleared first.
     this_Audio260916.trackInfoTask = null;
     this_Audio260916.trackInfoTitle = itemX.title;
     if (trackInfo != null)
     { this_Audio260916.trackInfoArtist = trackInfo.artist;
       this_Audio260916.trackInfoAlbum = trackInfo.album;
       this_Audio260916.trackInfoYear = trackInfo.year;
     } else { this_Audio260916.trackInfoArtist = "";
              this_Audio260916.trackInfoAlbum = "";
              this_Audio260916.trackInfoYear = "";
            }
     this_Audio260916.trackInfoShoutcast = "";
     this_Audio260916.trackInfoDescription = itemX.description;
     this_Audio260916.trackInfoScrollY = 0;
     this_Audio260916.showingTrackInfo = true;
     // Here the pending item is cleared after the fields are filled, not before.
     this_Audio260916.trackInfoItem = null;
     this_Audio260916.showDialog(2);
  }
    
    
}
