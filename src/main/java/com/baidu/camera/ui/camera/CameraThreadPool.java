/*
 * Holds a shared pool of two daemon threads named "camera" for work such as decoding shots. It
 * also holds at most one daemon Timer, which runs the focus callback on the timer's own thread.
 */
package com.baidu.camera.ui.camera;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work of the camera screens, and the timer that repeats auto focus.
 */
public class CameraThreadPool {
    private static final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "camera");
        t.setDaemon(true);
        return t;
    });
    private static Timer autoFocusTimer;

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    static synchronized void startAutoFocusTimer(Runnable focus, long periodMs) {
        // A new timer replaces any running one, and both methods are synchronized so the field is
        // never swapped mid-call. The delay of 0 runs focus at once, then every periodMs.
        cancelAutoFocusTimer();
        autoFocusTimer = new Timer("autoFocus", true);
        autoFocusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                focus.run();
            }
        }, 0, periodMs);
    }

    public static synchronized void cancelAutoFocusTimer() {
        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            autoFocusTimer = null;
        }
    }
}
