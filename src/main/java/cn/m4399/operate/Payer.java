package cn.m4399.operate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.recharge.status.WechatMpFragment;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;


/**
 * Pays an order: has the billing server create it, with the coupon the order uses, then hands it
 * to the channel's pay app when the server names one (the page's poller asks for the state when
 * the player comes back; for a WeChat mini-program the {@link WechatMpFragment} inquires), or
 * tells the state the server gave at once. When the server asks for a captcha first
 * ({@value #CAPTCHA_REQUIRED}), the {@link OrderCaptcha} is shown and a passed one pays again.
 */
public class Payer {
    static final String ORDER_URL = "https://m.api.example/openapiv2/recharge-order.html";
    /** The server's code for an order that needs a captcha first. */
    static final int CAPTCHA_REQUIRED = 1001;

    /**
     * Create the order and hand it off; the callback hears a failure, or the state when no pay
     * app takes the order.
     */
    public void pay(final FragmentActivity source, final RechargeOrder order, final ResultCallback<PayResultStatus> callback) {
        // The user is read once, before the request. That same user goes on the created order even
        // if the current user changes meanwhile.
        final UserModel user = AppConfigs.get().currentUser();
        final Coupon coupon = order.getCoupon();
        HttpClient.request().url(ORDER_URL)
                .params(order.params())
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("state", user.state)
                .param("device", AppConfigs.get().device())
                .param("channel", order.getChannel())
                .param("money", String.valueOf(order.payInfo.money()))
                .param("mark", order.payInfo.mark())
                .param("commodity", order.payInfo.commodity())
                .param("passthrough", order.payInfo.passthrough())
                .param("support_excess", String.valueOf(order.payInfo.supportExcess()))
                .param("coupon", coupon == null ? "" : coupon.mark)
                .execute(Created.class, new ResultCallback<Created>() {
                    @Override
                    public void onResult(AlResult<Created> result) {
                        PayResultStatus status = RechargeManager.getInstance().getPayStatus();
                        // The captcha case is checked before success. If the activity is gone, a
                        // captcha answer falls through to the checks below.
                        if (result.code() == CAPTCHA_REQUIRED && Activities.isAlive(source)) {
                            new OrderCaptcha(source) {
                                @Override
                                protected void onCaptchaResult(int code) {
                                    // Only a passed captcha (0) pays again. Any other code ends
                                    // without telling the callback.
                                    if (code == 0) {
                                        // This repeats the whole request, so the server may ask
                                        // for a captcha again.
                                        pay(source, order, callback);
                                    }
                                }
                            }.show();
                            return;
                        }
                        if (!result.success()) {
                            // The status is marked FAILED, while the result passes on the server's
                            // own code.
                            status.setCode(AlResult.FAILED).setMessage(result.message());
                            tell(source, callback, new AlResult<>(result.code(), false, result.message(), status));
                            return;
                        }
                        Created created = result.data();
                        order.created(created.orderId, created.payable, user,
                                created.couponAmount > 0 ? coupon : null, created.couponAmount);
                        // The order is stored before the hand-off, so it is kept even when no pay
                        // app opens.
                        RechargeManager.getInstance().getOrderStore().setOrder(new PayOrder(order.getChannel(), created.orderId));
                        // The key is kept in the status because PayStatusPoller sends it back with
                        // the order id.
                        status.setKey(created.key).setCode(created.status).setMessage(result.message());
                        // With no pay URL, the server's state is the answer now: success only when
                        // it equals SUCCESS.
                        if (TextUtils.isEmpty(created.payUrl)) {
                            tell(source, callback, new AlResult<>(created.status,
                                    created.status == AlResult.SUCCESS, result.message(), status));
                            return;
                        }
                        try {
                            // When a pay app opens, the callback hears nothing here; the state
                            // comes later from the poller.
                            source.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(created.payUrl)));
                            // The mini-program page only replaces the fragment when the source is
                            // an AbsActivity.
                            if (created.miniProgram && source instanceof AbsActivity) {
                                ((AbsActivity) source).replaceFragment(new WechatMpFragment(), false);
                            }
                        } catch (ActivityNotFoundException e) {
                            // No app can open the pay URL, so the order is reported as failed.
                            String message = ResourceHelper.getString("m4399_pay_app_missing");
                            status.setCode(AlResult.FAILED).setMessage(message);
                            tell(source, callback, new AlResult<>(AlResult.FAILED, false, message, status));
                        }
                    }
                });
    }

    private static void tell(FragmentActivity source, ResultCallback<PayResultStatus> callback,
                             AlResult<PayResultStatus> result) {
        // When the activity is gone the callback is skipped, though the status was already
        // updated.
        if (Activities.isAlive(source)) {
            callback.onResult(result);
        }
    }

    /**
     * The created order: {@code {"order_id", "key", "status", "payable", "coupon_amount",
     * "pay_url", "mini_program"}}; the payable is what is left after the coupon's amount.
     */
    private static class Created implements ResponseParser {
        String orderId;
        String key;
        int status;
        int payable;
        int couponAmount;
        String payUrl;
        boolean miniProgram;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return code == 200;
        }

        @Override
        public void parse(JSONObject body) {
            JSONObject result = body.optJSONObject("result");
            if (result == null) {
                result = new JSONObject();
            }
            orderId = result.optString("order_id");
            key = result.optString("key");
            // A missing status reads as PROCESSING, and missing numbers read as 0.
            status = result.optInt("status", AlResult.PROCESSING);
            payable = result.optInt("payable");
            couponAmount = result.optInt("coupon_amount");
            payUrl = result.optString("pay_url");
            miniProgram = result.optBoolean("mini_program");
        }
    }
}
