/*
 * Shows the track info dialog using only the item's own title and description. It closes dialog 3,
 * clears the pending fetch fields, blanks the artist, album, year and shoutcast text, resets the
 * scroll to the top, and then shows dialog 2.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoFallbackTask implements Runnable
{
  final Audio260930 outer;
  final AudioItem item;

  TrackInfoFallbackTask(final Audio260930 ai, final AudioItem ai2)
  {
    this.outer = ai;
    this.item = ai2;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
