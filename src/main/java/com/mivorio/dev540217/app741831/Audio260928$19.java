/*
 * Runs on the UI thread after any metadata fetch error, closing dialog 3 and showing a long toast
 * that track info failed.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260928$19
  implements Runnable
{
  final Audio260928 this$0;
  
  Audio260928$19(Audio260928 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
