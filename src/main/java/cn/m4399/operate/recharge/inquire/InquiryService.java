package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.support.ResultCallback;

/**
 * How a channel's order is inquired.
 */
public interface InquiryService {
    /**
     * Ask once for the order's state. The callback hears a success when it is paid, else a
     * failure with the state's code (2 pending, 3 failed) or the network's, and the message.
     */
    void inquire(String orderId, String key, ResultCallback<Void> callback);
}
