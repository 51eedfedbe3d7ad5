package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The answer of {@link CouponProvider#fetchNewPay}: a success when the body's code is 200; no
 * field of it is read.
 */
public class NewPay implements ResponseParser {

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // Only the code decides; parse reads nothing, so the answer carries no data.
        return code == 200;
    }

    @Override
    public void parse(JSONObject body) {
    }
}
