/*
 * Shows the track info dialog using only the item's own title and description. It hides dialog 3,
 * drops the pending metadata task and item, empties the other track-info fields, resets the scroll
 * and opens dialog 2.
 */
package com.mivorio.dev540217.app741831;

// Shows the track info dialog with only the item's own details
final class Audio260919$18
implements Runnable
{
   final Audio260919 this$0;
   final AudioItem item;

   Audio260919$18(Audio260919 activity, AudioItem item)
   {
	  this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3); // hide the downloading dialog
      this$0.metadataTask = null;
      this$0.pendingTrackItem = null;
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
