package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.support.ResultCallback;

/**
 * A carrier's one-key login: asks the carrier for the number in the device and opens its screen,
 * which reports the access code (or why it closed) to {@link #callback()}.
 */
public abstract class OneKeyProvider {

    private final LoginConfig config;
    private final ResultCallback<String> callback;

    /**
     * Fixed for the provider's life. callback is whoever waits for the access code, or the reason
     * the screen closed.
     */
    protected OneKeyProvider(LoginConfig config, ResultCallback<String> callback) {
        this.config = config;
        this.callback = callback;
    }

    /** How the screen looks. */
    public LoginConfig config() {
        return config;
    }

    /** Hears the screen's access code, or 80200 (back) or 80201 (another way). */
    public ResultCallback<String> callback() {
        return callback;
    }

    /**
     * Ask the carrier for the number in the device and open the screen; {@code unavailable} runs
     * instead when the carrier does not answer.
     */
    public abstract void start(Activity activity, Runnable unavailable);
}
