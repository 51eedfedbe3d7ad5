package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Asks the billing server for the state of the order being paid and keeps it in
 * {@link RechargeManager#getPayStatus()}: 0 paid, 2 pending, 3 failed.
 */
public class PayStatusPoller {
    static final String STATUS_URL = "https://m.api.example/openapiv2/recharge-order-status.html";
    private int round;

    /**
     * Ask once, when an order was created. The callback hears the state: a success when paid, a
     * failure with the state's code otherwise, or the network's failure with the state kept.
     */
    public void poll(final Activity activity, final ResultCallback<PayResultStatus> callback) {
        RechargeOrder order = RechargeManager.getInstance().getOrder();
        // With no order or no order id yet, nothing is sent and the callback never hears.
        if (order == null || order.getOrderId().isEmpty()) {
            return;
        }
        // Each poll bumps round and keeps its own number. For example, poll makes round 1, stop
        // makes it 2, and the answer to 1 is then dropped.
        final int asked = ++round;
        final PayResultStatus status = RechargeManager.getInstance().getPayStatus();
        HttpClient.request().url(STATUS_URL)
                .param("order_id", order.getOrderId())
                .param("key", status.getKey())
                .param("state", AppConfigs.get().currentUser().state)
                .execute(State.class, new ResultCallback<State>() {
                    @Override
                    public void onResult(AlResult<State> result) {
                        // A stale answer, or one arriving after the activity is gone, never
                        // reaches the callback.
                        if (asked != round || !Activities.isAlive(activity)) {
                            return;
                        }
                        if (!result.success()) {
                            // On a network failure the status keeps its earlier code; the result
                            // carries the request's code.
                            callback.onResult(new AlResult<>(result.code(), false, result.message(), status));
                            return;
                        }
                        int state = result.data().status;
                        status.setCode(state).setMessage(result.data().message);
                        // The result's code is the state itself. A state of 2 (pending) is
                        // therefore a failure with code 2.
                        callback.onResult(new AlResult<>(state, state == AlResult.SUCCESS, status.message, status));
                    }
                });
    }

    /**
     * Drop the answer of the question asked last.
     */
    public void stop() {
        round++;
    }

    /**
     * The order's state: {@code {"status", "message"}}.
     */
    public static class State implements ResponseParser {
        public int status;
        public String message;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Only a code of 200 counts as success.
            return code == 200;
        }

        @Override
        public void parse(JSONObject body) {
            JSONObject result = body.optJSONObject("result");
            if (result == null) {
                result = new JSONObject();
            }
            // A body with no result or no status reads as PROCESSING.
            status = result.optInt("status", AlResult.PROCESSING);
            message = result.optString("message");
        }
    }
}
