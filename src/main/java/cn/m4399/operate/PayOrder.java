package cn.m4399.operate;

/**
 * A channel's order, in two uses: an order the billing server created (the channel it is paid
 * through and its id), and a channel's help on the help page (its name and help text).
 */
public class PayOrder {
    /** The channel's id. */
    public final String channel;
    /** The billing server's order id; empty for a channel's help. */
    public final String orderId;
    /** The channel's name; empty for a created order. */
    public final String name;
    /** The channel's help text; empty for a created order. */
    public final String content;

    /**
     * @param channel The channel's id.
     * @param orderId The billing server's order id.
     */
    public PayOrder(String channel, String orderId) {
        // Name and content are empty strings, not null, for a created order.
        this(channel, orderId, "", "");
    }

    /**
     * @param channel The channel's id.
     * @param orderId The billing server's order id, empty for a channel's help.
     * @param name    The channel's name.
     * @param content The channel's help text.
     */
    public PayOrder(String channel, String orderId, String name, String content) {
        this.channel = channel;
        this.orderId = orderId;
        this.name = name;
        this.content = content;
    }
}
