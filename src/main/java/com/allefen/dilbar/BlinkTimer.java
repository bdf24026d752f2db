package com.allefen.dilbar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main looper every 500 ms until stop(), e.g. to flip the elapsed-time view
 * while paused (two ticks make one on/off cycle). start() while running and stop() while idle
 * do nothing. Call both from the main thread.
 */
public final class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Also ends a tick that was posted again after the task itself called stop().
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running)
            return;
        running = true;
        // The first tick comes 500 ms after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
