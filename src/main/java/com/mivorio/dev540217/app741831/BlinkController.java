package com.mivorio.dev540217.app741831;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady beat while started, e.g. to blink a paused time.
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a started controller changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(beat, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}
