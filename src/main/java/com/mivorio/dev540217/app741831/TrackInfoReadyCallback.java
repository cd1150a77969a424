/*
 * Fills the outer object's track fields once track info arrives and shows dialog 2. The title and
 * description come from the local item, and the artist, album and year come from the info. Dialog
 * 3 is removed first, and updateTrackInfoDialog and prepareTrackInfoDisplay run before showDialog.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
  final Audio260930 outer;
  final AudioItem localTrackItem;

  TrackInfoReadyCallback(final Audio260930 ai, final AudioItem ai2)
  {
    this.outer = ai;
    this.localTrackItem = ai2;
  }
  
  @Override
  public final void onTrackInfoReady(TrackInfo ti)
  {
    outer.removeDialog(3);
    outer.stopAnimation();
    outer.trackTitle = localTrackItem.title;
    // A null TrackInfo blanks the artist, album and year instead of leaving values from a previous
    // track.
    if (ti != null)
    {
      outer.trackArtist = ti.artist;
      outer.trackAlbum = ti.album;
      outer.trackYear = ti.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = localTrackItem.description;
    outer.updateTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDisplay();
    outer.showDialog(2);
  }
}
