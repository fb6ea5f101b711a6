/*
 * Repeating timer on a Handler: tick runs the action, then reposts itself every interval while
 * running is true.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.os.Handler;

/**
 * Runs an action every interval while running. The owner starts it by posting tick to handler and
 * setting running, and stops it by removing tick and clearing running.
 */
final class BlinkTimer {
    boolean running;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the timer, which must
     * have a Looper.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable tick;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {

            @Override
            public void run() {
                action.run();
                // Each tick posts the next one until the owner stops the timer
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
