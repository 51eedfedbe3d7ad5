package cn.m4399.operate;

/**
 * An order the billing server created: the channel it is paid through and its id.
 */
public class PayOrder {
    /** The channel's id. */
    public final String channel;
    /** The billing server's order id. */
    public final String orderId;

    /**
     * @param channel The channel's id.
     * @param orderId The billing server's order id.
     */
    public PayOrder(String channel, String orderId) {
        this.channel = channel;
        this.orderId = orderId;
    }
}
