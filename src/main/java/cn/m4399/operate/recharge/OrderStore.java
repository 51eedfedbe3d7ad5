package cn.m4399.operate.recharge;

import cn.m4399.operate.PayOrder;

/**
 * The order the billing server created last.
 */
public class OrderStore {
    /**
     * Null until the billing server creates an order; each recharge's start clears it.
     */
    private PayOrder order;

    /** The last order, or null. */
    public PayOrder getOrder() {
        return order;
    }

    /** Keep the order created last. */
    public void setOrder(PayOrder order) {
        this.order = order;
    }
}
