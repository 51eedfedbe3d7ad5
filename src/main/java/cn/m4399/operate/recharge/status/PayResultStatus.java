package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;

/**
 * An order's state, with its message and colour: 0 paid, 1 cancelled (nothing paid), 2 pending,
 * anything else failed. It also keeps the key the billing server gave the order.
 */
public class PayResultStatus {
    /** The state's code. */
    public int status;
    /** What to tell the player. */
    public String message;
    /** The state's colour resource. */
    public int color;
    /**
     * Never null: setKey(null) stores "".
     */
    private String key = "";

    /**
     * A state with its own message and colour.
     */
    public PayResultStatus(int stateCode) {
        setCode(stateCode);
    }

    /**
     * Set the state; the message and colour become the state's own.
     */
    public PayResultStatus setCode(int code) {
        // E.g. code 3 gives "failed", so "m4399_pay_status_failed" and
        // "m4399_pay_color_status_failed" are looked up.
        String name = nameOf(code);
        status = code;
        // This replaces any message set before, so setMessage must come after setCode.
        message = ResourceHelper.getString("m4399_pay_status_" + name);
        color = ResourceHelper.getColorRes("m4399_pay_color_status_" + name);
        return this;
    }

    /**
     * Tell another message; an empty one keeps the state's own.
     */
    public PayResultStatus setMessage(String message) {
        // Null or empty keeps the current message.
        if (!TextUtils.isEmpty(message)) {
            this.message = message;
        }
        return this;
    }

    /** The key the billing server gave the order. */
    public String getKey() {
        return key;
    }

    /** Keep the order's key. */
    public PayResultStatus setKey(String key) {
        this.key = key == null ? "" : key;
        return this;
    }

    /** The resource-name part of a state: paid, cancelled, pending or failed. */
    static String nameOf(int code) {
        // Every code other than these three is failed, so only four resource names are needed.
        switch (code) {
            case AlResult.SUCCESS:
                return "paid";
            case AlResult.CANCELLED:
                return "cancelled";
            case AlResult.PROCESSING:
                return "pending";
            default:
                return "failed";
        }
    }
}
