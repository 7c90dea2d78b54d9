/*
 * Repeats a caller's Runnable on the main looper every 500 ms until stopped. The first run comes
 * one interval after start, not at once, and the loop posts itself again after each tick returns.
 */
package com.braratra.bestbirdringtone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens use it
 * to blink the current time while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps start from posting a second loop; stop clears it.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posted again after the tick, so the period is 500 ms plus the time the tick takes.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running blinker changes nothing, so repeated calls do not stack ticks.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * Removes the pending tick; the caller restores the view.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
