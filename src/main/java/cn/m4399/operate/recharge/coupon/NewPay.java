package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The answer of a coupon's new pay. Placeholder so CouponProvider compiles; the coupons are
 * issue 12's.
 */
public class NewPay implements ResponseParser {

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return status == 200;
    }

    @Override
    public void parse(JSONObject body) {
    }
}
