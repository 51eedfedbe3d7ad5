package cn.m4399.operate.recharge.order.history;

import org.json.JSONObject;

/**
 * One of the player's orders: {@code {"order_id", "create_time" (ms), "payable", "state"}}, the
 * state as {@link cn.m4399.operate.recharge.status.PayResultStatus} codes it.
 */
public class HistoryRecord {
    /** The order's id. */
    public final String orderId;
    /** When it was created, in ms since the epoch, as text. */
    public final String createTime;
    /** The money paid. */
    public final int payable;
    /** The order's state: 0 paid, 2 pending, 3 failed. */
    public final int stateCode;

    /**
     * Missing fields read as "", "0", 0 and 0. A missing state therefore reads as 0, the paid
     * code.
     */
    HistoryRecord(JSONObject json) {
        orderId = json.optString("order_id");
        createTime = json.optString("create_time", "0");
        payable = json.optInt("payable");
        stateCode = json.optInt("state");
    }
}
