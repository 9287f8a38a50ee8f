package com.mivorio.dev519296.app769511;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMs on the main thread while running is set. The caller posts
 * blinkTask and sets running to start, and removes it and clears running to stop.
 */
public class Blinker
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkTask;
    public long intervalMs = 500;
    public boolean running;

    public Blinker(final Runnable task) {
        this.blinkTask = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (Blinker.this.running) {
                    Blinker.this.handler.postDelayed(this, Blinker.this.intervalMs);
                }
            }
        };
    }
}
