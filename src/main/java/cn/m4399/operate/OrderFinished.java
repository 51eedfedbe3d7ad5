package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Pair;

/**
 * Payment completion info,same as payment result data returned.
 * <p/>
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class OrderFinished extends Order {
    // uid.
    protected String userId;
    // 用户名.
    protected String userName;
    // 玩家角色所在区/服的 id 信息.
    protected String serverId;
    // 是否使用了代金券.
    protected boolean isCard;
    // 实际支付的乐币数.
    protected int payable;
    // 平台创建的订单 id.
    protected String payId;
    // 使用的代金券名称.
    protected String couponName;
    // 使用的代金券金额.
    protected int couponAmount;
    // 游戏币名称.
    protected String cyName;
    // 游戏币与乐币的比例.
    protected int cyRate;

    public OrderFinished(int money, String mark) {
        super(money, mark);
    }

    /**
     * Calculate the value for recharging.
     *
     * @return A pair with key = the commodity (empty if none) and value = the number of currencies.
     */
    public Pair<String, Integer> conclude() {
        // Defaults to no commodity and zero currency; these are returned as they are for a
        // non-excess commodity order.
        String commodityName = "";
        int currencyCount = 0;
        boolean hasCoupon = hasCoupon();
        if (supportExcess) {
            // Part paid beyond the order money, never below 0.
            int remainder = Math.max(payable - this.money, 0);
            if (hasCommodity()) {
                // Pay with commodity.
                commodityName = commodity;
                // The coupon only adds when a coupon name exists and isCard is true. Example: rate
                // 10, remainder 5, coupon 2 gives 50 + 20 = 70.
                currencyCount = hasCoupon && isCard
                        // Remainder and coupon.
                        ? cyRate * remainder + cyRate * couponAmount
                        // Remainder yet no coupon.
                        : cyRate * remainder;
            } else {
                // Pay for currency (游戏币).
                currencyCount = hasCoupon && isCard
                        // Payable and coupon.
                        ? cyRate * this.payable + cyRate * couponAmount
                        // Payable yet no coupon.
                        : this.payable * cyRate;
            }
        } else {
            // Pay without excess.
            if (hasCommodity()) {
                // Pay with commodity but no excess.
                commodityName = commodity;
            } else {
                // Pay for currency but no excess.
                currencyCount = this.money * cyRate;
            }
        }
        return new Pair<>(commodityName, currencyCount);
    }

    /**
     * The amount of cys that paid by coupon.
     */
    public int couponAmount() {
        return couponAmount;
    }

    /**
     * The coupon name used, means 乐券.
     *
     * @return The coupon name.
     */
    public String couponName() {
        return couponName;
    }

    /**
     * The currency name.
     */
    public String cyName() {
        return cyName;
    }

    /**
     * Ratio between currency and money.
     */
    public int cyRate() {
        return cyRate;
    }

    /**
     * Whether the order has coupon.
     *
     * @return True means coupon has used, yet false the contrary.
     */
    public boolean hasCoupon() {
        // Coupon use depends only on a non-empty coupon name; isCard is checked separately in
        // conclude.
        return !TextUtils.isEmpty(couponName);
    }

    /**
     * Pay for Order id.
     *
     * @return The existing order id.
     */
    public String payId() {
        return payId;
    }

    /**
     * Money paid.
     *
     * @see #conclude()
     */
    public int payable() {
        return payable;
    }

    public String serverId() {
        return serverId;
    }

    @Override
    public String toString() {
        return "OrderFinished{" +
                "mUserId='" + userId + '\'' +
                ", mUserName='" + userName + '\'' +
                ", mServerId='" + serverId + '\'' +
                ", mIsCard=" + isCard +
                ", mPayable=" + payable +
                ", mPayId='" + payId + '\'' +
                ", mCouponName='" + couponName + '\'' +
                ", mCouponAmount=" + couponAmount +
                ", mCyName='" + cyName + '\'' +
                ", mCyRate=" + cyRate +
                ", mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                "} ";
    }

    /**
     * User id.
     *
     * @return The user id.
     */
    public String userId() {
        return userId;
    }

    /**
     * Username.
     *
     * @return The name user used to log in the game.
     */
    public String userName() {
        return userName;
    }
}
