package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.Channel;
import cn.m4399.operate.recharge.coupon.Coupon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The order being paid: the game's {@link Order}, the channel chosen for it, the channel's own
 * fields (a card's serial and password) and, once the billing server created it, its id, the
 * payer and the coupon used as {@link OrderFinished} tells them.
 */
public class RechargeOrder extends OrderFinished {
    /** The game's order. */
    public final Order payInfo;
    private final List<Channel> channels;
    private final Map<String, String> params = new HashMap<>();
    private String channel = "";

    /**
     * @param payInfo  The game's order.
     * @param channels The channels it may be paid through; the first one is chosen.
     */
    public RechargeOrder(Order payInfo, List<Channel> channels) {
        super(payInfo.money(), payInfo.mark());
        this.payInfo = payInfo;
        this.channels = channels;
        commodity = payInfo.commodity();
        passthrough = payInfo.passthrough();
        supportExcess = payInfo.supportExcess();
        // With no channels the id stays "", and getChannelInfo() then returns null.
        if (!channels.isEmpty()) {
            channel = channels.get(0).getId();
        }
    }

    /** The chosen channel's id. */
    public String getChannel() {
        return channel;
    }

    /** Choose the channel by its id. */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** The chosen channel, or null when the pay config has none of that id. */
    public Channel getChannelInfo() {
        for (Channel item : channels) {
            if (TextUtils.equals(item.getId(), channel)) {
                return item;
            }
        }
        return null;
    }

    /** Add a field the channel needs, sent with the order; the text is read now. */
    public void putParam(String key, CharSequence value) {
        // A null value is stored as "", so params never holds null. The text is copied now, so
        // later edits to an input field are not sent.
        params.put(key, value == null ? "" : value.toString());
    }

    /** The channel's fields. */
    Map<String, String> params() {
        return params;
    }

    /** The billing server's order id, empty before the order is created. */
    public String getOrderId() {
        // payId stays null until created() sets it.
        return payId == null ? "" : payId;
    }

    /**
     * Whether the coupon applies to an order of this money: the money reaches its threshold.
     */
    public boolean isApplicable(int money, Coupon coupon) {
        return money >= coupon.threshold;
    }

    /**
     * Whether the coupon applies to this order paid through the channel.
     */
    public boolean isApplicable(String channel, Coupon coupon) {
        // A coupon applies only when it lists the channel and the game's money reaches its
        // threshold.
        return coupon.channels.contains(channel) && isApplicable(payInfo.money(), coupon);
    }

    /**
     * The coupon the order uses: of the player's coupons that apply to the chosen channel, the
     * one worth most; null when none applies.
     */
    public Coupon getCoupon() {
        Coupon best = null;
        for (Coupon coupon : RechargeManager.getInstance().getCouponProvider().getCoupons()) {
            // The comparison is strict, so on a tie the earlier coupon wins. For example, with
            // amounts 5, 10 and 10, the first 10 is kept.
            if (isApplicable(channel, coupon) && (best == null || coupon.amount > best.amount)) {
                best = coupon;
            }
        }
        return best;
    }

    /** The paid order's record: the order as {@link OrderFinished} tells it. */
    public OrderFinished getRecordData() {
        // This returns the order itself, not a copy, so later changes to it show in the record.
        return this;
    }

    /**
     * The billing server created the order for the player, taking {@code couponAmount} off with
     * the coupon (null when it took none).
     */
    void created(String orderId, int payable, UserModel user, Coupon coupon, int couponAmount) {
        this.payId = orderId;
        // isCard is true exactly when a coupon was used.
        this.isCard = coupon != null;
        this.couponName = coupon == null ? null : coupon.name;
        this.couponAmount = couponAmount;
        this.payable = payable;
        this.userId = user.uid;
        this.userName = user.name;
        this.serverId = user.server;
    }
}
