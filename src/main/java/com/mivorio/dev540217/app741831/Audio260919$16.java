package com.mivorio.dev540217.app741831;

// Listener that shows the track info dialog for an item once its download has finished
final class Audio260919$16
implements DownloadTask.LoadListener
{
   final Audio260919 this$0;
   final AudioItem item;

   Audio260919$16(Audio260919 activity, AudioItem item)
   {
	  this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(ExpansionResult result)
   {
      this$0.showTrackInfoDialog(item, result);
   }

   @Override
   public final void onError(String badHtml, int errorCode)
   {
      switch (errorCode)
      {
      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
      // Only codes -3 and -1 store badHtml. Any other code leaves the activity's earlier
      // lastBadHtml in place.
      case MetadataFetchTask.ERROR_UNREACHABLE: // keep the response of these errors
         this$0.lastBadHtml = badHtml;
         break;
      default:
         break;
      }
   }
}
