/*
 * Repeats an action on a Handler every 500 ms: the task runs the action, then posts itself again
 * only while running is true. Clearing running lets the current run finish without a repost, and
 * stop also drops any post still pending.
 */
package com.ixlerel.dev739608.app942202;

import android.os.Handler;

/**
 * Runs an action every interval on the main thread while running; the owner starts it by posting
 * the task and setting running, stop ends it.
 */
public class Blinker {

    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
