package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Inquires an order for a limited time: asks the service every {@value #INTERVAL_SECONDS}
 * seconds, {@value #ROUNDS} times at most, until the order is paid or failed. The callback hears,
 * once and on the main thread, the first settled answer or else the last one.
 */
public class Inquirer {
    /** Seconds between two questions. */
    static final int INTERVAL_SECONDS = 2;
    /** Questions asked at most. */
    static final int ROUNDS = 5;

    /**
     * Retries are posted to the main looper, so each question after the first starts on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String orderId;
    private final String key;
    private final InquiryService service;
    private final int rounds;
    private final ResultCallback<Void> callback;
    private int asked;
    private long deadline;

    /**
     * @param orderId  The order's id.
     * @param key      The key the billing server gave the order.
     * @param service  The channel's inquiry.
     * @param callback Hears the order's state.
     */
    public Inquirer(String orderId, String key, InquiryService service, ResultCallback<Void> callback) {
        this(orderId, key, service, ROUNDS, callback);
    }

    /**
     * Rounds of 0 or less still ask once: the first answer meets asked >= rounds and is passed on.
     */
    Inquirer(String orderId, String key, InquiryService service, int rounds, ResultCallback<Void> callback) {
        this.orderId = orderId;
        this.key = key;
        this.service = service;
        this.rounds = rounds;
        this.callback = callback;
    }

    /** Start inquiring. */
    public void start() {
        // The time the last answer is due, e.g. 5 rounds × 2 s = 10000 ms after now. Uptime does
        // not advance while the device sleeps.
        deadline = SystemClock.uptimeMillis() + rounds * INTERVAL_SECONDS * 1000L;
        ask();
    }

    private void ask() {
        // Counted before asking, so the check below sees this question already counted.
        asked++;
        service.inquire(orderId, key, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Only paid, FAILED or the last round ends the inquiry. Pending and network
                // failures are asked again.
                if (result.success() || result.code() == AlResult.FAILED || asked >= rounds) {
                    callback.onResult(result);
                } else {
                    // The delay counts from the answer, not from the question.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ask();
                        }
                    }, INTERVAL_SECONDS * 1000L);
                }
            }
        });
    }

    /** The seconds left before the last answer is due. */
    public int getRemainSeconds() {
        // Rounds up to whole seconds: 1001 ms left gives 2. Past the deadline, or before start, it
        // gives 0.
        return (int) Math.max(0, (deadline - SystemClock.uptimeMillis() + 999) / 1000);
    }
}
