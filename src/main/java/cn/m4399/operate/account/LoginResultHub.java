package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Where the login pages hand their result: the one pending login hears it, once.
 */
public final class LoginResultHub {

    private static final LoginResultHub INSTANCE = new LoginResultHub();
    private ResultCallback<OauthModel> consumer;

    private LoginResultHub() {
    }

    public static LoginResultHub get() {
        return INSTANCE;
    }

    /**
     * Wait for the result of a login that starts now.
     */
    synchronized void register(ResultCallback<OauthModel> consumer) {
        // A later register replaces the one pending; the earlier login never hears a result.
        this.consumer = consumer;
    }

    /**
     * Hand the result to the pending login; later results of the same login are dropped.
     */
    public void deliver(AlResult<OauthModel> result) {
        ResultCallback<OauthModel> pending;
        // Taking and clearing under the lock means two racing deliveries reach the consumer only
        // once.
        synchronized (this) {
            pending = consumer;
            consumer = null;
        }
        if (pending != null) {
            // The callback runs outside the lock after the field is cleared, so a login it
            // registers stays pending.
            pending.onResult(result);
        }
    }

    /**
     * Called once a login page has delivered. Delivery already ended the login it answered, and a
     * login that began from that result (a web login reopened at another address) stays pending,
     * so there is nothing left to clear.
     */
    public void reset() {
    }
}
