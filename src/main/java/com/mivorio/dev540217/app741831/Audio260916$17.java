package com.mivorio.dev540217.app741831;

final class Audio260916$17
  implements TrackInfoCallback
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
     // The fields are cleared first so nothing from an earlier track remains.
     Audio260916.clearTrackInfo(this_Audio260916);
     this_Audio260916.trackTitle = itemX.title;
     if (trackInfo != null)
     { this_Audio260916.trackArtist = trackInfo.artist;
       this_Audio260916.trackAlbum = trackInfo.album;
       this_Audio260916.trackYear = trackInfo.year;
     } else { this_Audio260916.trackArtist = "";
              this_Audio260916.trackAlbum = "";
              this_Audio260916.trackYear = "";
            }
     this_Audio260916.trackShoutcast = "";
     this_Audio260916.trackDescription = itemX.description;
     Audio260916.fillTrackInfoViews(this_Audio260916);
     this_Audio260916.trackInfoShown = true;
     // Here the dialog state is reset after the views are filled, not before.
     Audio260916.resetDialogState(this_Audio260916);
     this_Audio260916.showDialog(2);
  }
    
    
}
