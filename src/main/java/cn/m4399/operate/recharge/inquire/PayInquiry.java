package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResultCallback;

/**
 * Inquires the order being paid, with the key the billing server gave it, through its channel's
 * inquiry.
 */
public class PayInquiry extends Inquirer {

    /**
     * @param rounds   Questions asked at most.
     * @param orderId  The order's id.
     * @param callback Hears the order's state.
     */
    public PayInquiry(int rounds, String orderId, ResultCallback<Void> callback) {
        // The key and channel are read from RechargeManager now, so its order and pay status must
        // be set before this is built.
        super(orderId, RechargeManager.getInstance().getPayStatus().getKey(),
                InquiryFactory.create(RechargeManager.getInstance().getOrder().getChannel()), rounds, callback);
    }
}
