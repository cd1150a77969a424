/*
 * Ends a failed track-info fetch on the UI thread by closing dialog 3 and showing a long toast.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260911$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio260911$19(Audio260911 audio260911)
    {
        this$0 = audio260911;
    }

    final Audio260911 this$0;
}
