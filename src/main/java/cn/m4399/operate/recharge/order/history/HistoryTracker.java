package cn.m4399.operate.recharge.order.history;

import android.os.SystemClock;

import cn.m4399.operate.StatEvent;

/**
 * Tracks the history page being shown, as a statistics event with the seconds it was shown.
 */
public final class HistoryTracker {
    /**
     * -1 means not shown. stop() without start() commits nothing.
     */
    private static long shownAt = -1;

    private HistoryTracker() {
    }

    /** The page is shown. */
    public static void start() {
        // A second start() before stop() restarts the clock.
        shownAt = SystemClock.elapsedRealtime();
    }

    /** The page is gone. */
    public static void stop() {
        if (shownAt >= 0) {
            // Whole seconds, truncated: 2999 ms shown gives 1 less than 3, i.e. 2.
            new StatEvent().event("recharge.history").code((int) ((SystemClock.elapsedRealtime() - shownAt) / 1000)).commit();
            shownAt = -1;
        }
    }
}
