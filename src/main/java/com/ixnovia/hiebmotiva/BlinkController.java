/*
 * Repeats a task on the main thread by having a Runnable post itself again after each run.
 */
package com.ixnovia.hiebmotiva;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while running is set. The caller posts runnable to start it and
 * removes it from handler to stop it.
 */
public class BlinkController {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read on every repost, so a new value applies from the next run; the default is 500 ms.
     */
    public long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public BlinkController(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Running is checked after the task runs, so the task itself can clear it and no
                // further run is posted.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
