/*
 * When track info for an item arrives, this callback hides dialog 3, clears the activity's pending
 * metadata task and item, fills its track-info fields and opens dialog 2. A null TrackInfo still
 * opens the dialog, with artist, album and year left empty.
 */
package com.mivorio.dev540217.app741831;

// Listener that shows the track info dialog once the track info has been received
final class Audio260919$17
implements TrackInfoListener
{
   final Audio260919 this$0;
   final AudioItem item;

   Audio260919$17(Audio260919 activity, AudioItem item)
   {
	  this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this$0.removeDialog(3); // hide the downloading dialog
      this$0.metadataTask = null;
      this$0.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         this$0.trackInfoArtist = trackInfo.artist;
         this$0.trackInfoAlbum = trackInfo.album;
         this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      // Opens the new text at its top instead of where the previous text was scrolled.
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.pendingTrackItem = null;
      this$0.showDialog(2);
   }
}
