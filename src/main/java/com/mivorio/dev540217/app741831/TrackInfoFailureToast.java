/*
 * Run on the UI thread when a track info fetch fails: it removes dialog 3 and shows a long failure
 * toast.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{
  final Audio260930 outer;
  
  TrackInfoFailureToast(final Audio260930 ai)
  {
    this.outer = ai;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
