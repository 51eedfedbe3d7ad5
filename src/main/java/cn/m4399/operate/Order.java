package cn.m4399.operate;

import android.text.TextUtils;

/**
 * The entity used for storing the payment info.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Order {
    /**
     * Character set of the mark.
     */
    public static String MARK_CHARSETS = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-";

    /**
     * Max mark length.
     */
    public static int MARK_MAX_LENGTH = 32;

    protected final int money;
    protected final String mark;
    // Defaults to an empty JSON object, so the passthrough is never null unless set to null.
    protected String passthrough = "{}";
    // Starts empty, so hasCommodity() is false until a name is set.
    protected String commodity = "";
    protected boolean supportExcess = false;

    /**
     * Init an order.
     *
     * @param money The money sdk to charge the user.
     * @param mark  A unique mark for the order. {@link #MARK_MAX_LENGTH}
     *              {@link #MARK_CHARSETS}
     */
    public Order(final int money, final String mark) {
        this.money = money;
        this.mark = mark;

        // The config is read at construction time, so an order built before setConfig has
        // supportExcess false. The supportExcess setter can override it later.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        this.supportExcess = config != null && config.isSupportExcess();
    }


    /**
     * Commodity name.
     * <p>
     * Default to be empty.
     * </p>
     *
     * @param commodity The commodity name.
     * @return This.
     */
    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public String commodity() {
        return commodity;
    }

    /**
     * Whether the order has commodity.
     *
     * @return True means commodity exists, otherwise false to the contrary.
     */
    public boolean hasCommodity() {
        // TextUtils treats both null and "" as empty, so a null commodity also means no commodity.
        return !TextUtils.isEmpty(commodity);
    }

    /**
     * Mark of the order.
     *
     * @return The existing order mark.
     */
    public String mark() {
        return mark;
    }

    /**
     * Order money.
     *
     * @return The money specified when init the order.
     */
    public int money() {
        return money;
    }

    /**
     * The data passed to the game server.
     *
     * @param passthrough The passthrough data.
     * @return This.
     */
    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public String passthrough() {
        return passthrough;
    }


    /**
     * Set support excess or not.
     *
     * @param support true to support, otherwise not.
     * @return This.
     */
    public Order supportExcess(boolean support) {
        supportExcess = support;
        return this;
    }

    /**
     * Get support excess or not.
     *
     * @return true to support, otherwise not.
     */
    public boolean supportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        return "Order{" +
                "mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                '}';
    }
}
