package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Inquires an order until it is settled. Placeholder so InquiryFragment compiles; the inquiry is
 * issue 12's.
 */
public class Inquirer {
    private final ResultCallback<Void> callback;

    public Inquirer(String orderId, String key, InquiryService service, ResultCallback<Void> callback) {
        this.callback = callback;
    }

    /** Start inquiring. */
    public void start() {
        callback.onResult(new AlResult<Void>(AlResult.FAILED, false, "inquiry: issue 12"));
    }

    /** The seconds left. */
    public int getRemainSeconds() {
        return 0;
    }
}
