/*
 * The repeat Runnable runs the tick and then posts itself again on the main Looper. start() queues
 * its first run and stop() removes the pending one.
 */
package com.ixlerel.dev470543.app713301;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public final class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a second start() from running two loops at double rate.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
