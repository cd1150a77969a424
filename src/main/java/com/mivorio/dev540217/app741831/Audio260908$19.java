/*
 * Runnable, posted through runOnUiThread as $16's onError does, that reports a failed track-info
 * fetch.
 */
package com.mivorio.dev540217.app741831;

import android.widget.Toast;

final class Audio260908$19 implements Runnable {
    final Audio260908 this$0;

    Audio260908$19(Audio260908 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
