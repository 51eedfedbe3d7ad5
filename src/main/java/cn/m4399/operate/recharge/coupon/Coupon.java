package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

/**
 * A coupon of the player. Placeholder with the fields CouponProvider reads; the coupons are
 * issue 12's.
 */
public class Coupon {
    public String mark = "";
    public int amount;
    public int threshold;

    /** Read the coupon's fields. */
    public void fromJson(JSONObject json) {
        mark = json.optString("mark");
        amount = json.optInt("amount");
        threshold = json.optInt("threshold");
    }
}
