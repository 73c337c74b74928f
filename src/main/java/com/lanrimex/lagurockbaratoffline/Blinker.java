/*
 * Repeats a tick on the main looper: each run reposts itself 500 ms later, so the loop lives until
 * stop() removes the pending post.
 */
package com.lanrimex.lagurockbaratoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start() until stop().
 */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // Drops any pending run so a second start() never doubles the loop.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
