package com.mivorio.dev540217.app741831;

import android.widget.Toast;

/**
 * Used when no track info is found; it shows only the toast.
 */
final class Audio260916$19
  implements Runnable
{

  final Audio260916 this_Audio260916;
  
  // Constructor
  Audio260916$19(Audio260916 this_outer)
  { super();
    this_Audio260916 = this_outer;
  }
  
  // Closes the progress dialog and reports that no track info was found
  @Override
  public final void run()
  { this_Audio260916.removeDialog(3);
    Toast.makeText(this_Audio260916, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
    
}
