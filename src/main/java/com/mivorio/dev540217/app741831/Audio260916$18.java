/*
 * Closes dialog 3, clears the pending track-info task and item, and fills the outer activity's
 * track-info fields for dialog 2, blanking artist, album, year and shoutcast just as $17 does for
 * a null result.
 */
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
    // Unlike in $17, the pending item is cleared before the fields are filled; itemX still holds
    // the item, so its title and description can be read afterwards.
    this_Audio260916.trackInfoTask = null;
    this_Audio260916.trackInfoItem = null;
    this_Audio260916.trackInfoTitle = itemX.title;
    this_Audio260916.trackInfoArtist = "";
    this_Audio260916.trackInfoAlbum = "";
    this_Audio260916.trackInfoYear = "";
    this_Audio260916.trackInfoShoutcast = "";
    this_Audio260916.trackInfoDescription = itemX.description;
    this_Audio260916.trackInfoScrollY = 0;
    this_Audio260916.showingTrackInfo = true;
    this_Audio260916.showDialog(2);
  }
    
}
