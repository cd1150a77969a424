/*
 * Hides dialog 3 and shows a long toast that the track info is unavailable, leaving every
 * track-info field unchanged.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260919$19
implements Runnable
{
   final Audio260919 this$0;

   Audio260919$19(Audio260919 activity)
   {
	  this$0 = activity;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3); // hide the downloading dialog
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
