package cn.m4399.operate.recharge;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.DialogUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.HistoryRepository;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.UnionInfo;

/**
 * Runs a recharge: the order, the channel page, the payment and its result. One recharge at a
 * time: {@link #recharge} keeps the order, the pay config, the player's coupons and the game's
 * listener; the pages read them here; a paid order is recorded and notified once;
 * {@link #finishRecharge()} tells the game how it ended, once.
 */
public class RechargeManager {
    static final String CONFIG_URL = "https://m.api.example/openapiv2/recharge-config.html";
    static final String HELP_URL = "https://m.api.example/openapiv2/recharge-help.html";

    /**
     * One instance for the process; the pages reach the current recharge's state through it.
     */
    private static final RechargeManager INSTANCE = new RechargeManager();
    private final UnionInfo unionInfo = new UnionInfo();

    private final CouponProvider couponProvider = new CouponProvider();
    private final OrderStore orderStore = new OrderStore();
    private final Notifier notifier = new Notifier();
    private final HistoryRepository historyRepository = new HistoryRepository();
    /**
     * Starts as cancelled, so closing before any order reports CANCELLED.
     */
    private PayResultStatus payStatus = new PayResultStatus(AlResult.CANCELLED);
    private PayConfig config = new PayConfig();
    private RechargeOrder order;
    private double youbi = -1;
    private OperateCenter.OnRechargeFinishedListener listener;
    /**
     * Set by Notifier once the order is reported paid; reset at each recharge's start.
     */
    private boolean settled;

    public static RechargeManager instance() {
        return INSTANCE;
    }

    public static RechargeManager getInstance() {
        return instance();
    }

    /**
     * Pay for the order; the listener hears the result. Refused before init (6), with nobody
     * logged in (7) and for an order without money or whose mark is too long or has a character
     * outside {@link Order#MARK_CHARSETS} (8); else the pay config, the player's coupons for the
     * money and the help page's texts are fetched and the channel page opens. Only the config must
     * come: without coupons or help the page opens with none.
     */
    public void recharge(final Activity activity, final Order order, final OperateCenter.OnRechargeFinishedListener listener) {
        // Checks run in this order, so a caller before init hears NOT_INITED even with no order.
        AppConfigs configs = AppConfigs.get();
        if (!configs.isInited()) {
            listener.onRechargeFinished(false, AlResult.NOT_INITED, ResourceHelper.getString("m4399_pay_error_not_inited"));
        } else if (!configs.currentUser().isValid()) {
            listener.onRechargeFinished(false, AlResult.STATE_CORRUPT, ResourceHelper.getString("m4399_pay_error_not_login"));
        } else if (order == null || order.money() <= 0 || !isValidMark(order.mark())) {
            listener.onRechargeFinished(false, AlResult.CONFIG_MISS, ResourceHelper.getString("m4399_pay_error_order"));
        } else {
            // Only a failed config ends the recharge here, with the config request's own code and
            // message.
            requestConfig(order.money(), new ResultCallback<PayConfig>() {
                @Override
                public void onResult(AlResult<PayConfig> result) {
                    if (result.success()) {
                        prepare(activity, order, result.data(), listener);
                    } else {
                        listener.onRechargeFinished(false, result.code(), result.message());
                    }
                }
            });
        }
    }

    /**
     * A null mark, one longer than MARK_MAX_LENGTH, or one with any character outside
     * MARK_CHARSETS fails; an empty mark passes.
     */
    private static boolean isValidMark(String mark) {
        if (mark == null || mark.length() > Order.MARK_MAX_LENGTH) {
            return false;
        }
        for (int i = 0; i < mark.length(); i++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private void requestConfig(int money, ResultCallback<PayConfig> callback) {
        UserModel user = AppConfigs.get().currentUser();
        HttpClient.request().url(CONFIG_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("state", user.state)
                .param("device", AppConfigs.get().device())
                .param("money", String.valueOf(money))
                .execute(PayConfig.class, callback);
    }

    private void prepare(final Activity activity, final Order order, final PayConfig config,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        // Coupons and help are awaited but never required: the page opens whatever they return.
        // Coupons come first, then help, one after the other.
        couponProvider.fetchPayList(order.money(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> coupons) {
                HttpClient.request().url(HELP_URL)
                        .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                        .execute(PayConfig.Help.class, new ResultCallback<PayConfig.Help>() {
                            @Override
                            public void onResult(AlResult<PayConfig.Help> help) {
                                if (help.success()) {
                                    config.setHelp(help.data());
                                }
                                start(activity, order, config, listener);
                            }
                        });
            }
        });
    }

    /**
     * Every per-recharge field is reset before the page starts, since the pages read them from
     * here. A leftover paid status or settled flag would carry into this recharge.
     */
    private void start(Activity activity, Order order, PayConfig config, OperateCenter.OnRechargeFinishedListener listener) {
        this.config = config;
        this.youbi = config.youbi();
        this.order = new RechargeOrder(order, config.channels());
        this.payStatus = new PayResultStatus(AlResult.CANCELLED);
        this.orderStore.setOrder(null);
        this.settled = false;
        this.listener = listener;
        AbsActivity.builder(activity, RechargeActivity.class).setEntryFragment(ChannelFragment.class).start();
    }

    /** The order being paid, or null before a recharge. */
    public RechargeOrder getOrder() {
        return order;
    }

    /** The pay config of the recharge. */
    public PayConfig getConfig() {
        return config;
    }

    /**
     * Whether the recharge can no longer go on: none was started, the SDK state is gone or the
     * player logged out.
     */
    public boolean isInvalid() {
        // True before any recharge, since order stays null until start.
        return order == null || !AppConfigs.get().isInited() || !AppConfigs.get().currentUser().isValid();
    }

    /**
     * Veto a payment when the recharge can no longer go on: says so and closes the page.
     */
    public boolean intercept(FragmentActivity source) {
        // Returns true when the payment is vetoed; the page is then closed.
        if (!isInvalid()) {
            return false;
        }
        ToastUtil.show(ResourceHelper.getStringId("m4399_error_broken_state"));
        source.finish();
        return true;
    }

    /** Show an error message. */
    public void showError(Activity activity, int messageRes) {
        DialogUtils.showMessage(activity, messageRes);
    }

    /** The player's youbi balance, -1 when unknown. */
    public double getYoubi() {
        return youbi;
    }

    /** Fetch the youbi balance again; the callback hears it. */
    public void fetchYoubi(final ResultCallback<Double> callback) {
        // Call only during a recharge: the order's money is read directly. On failure the callback
        // still hears the last known balance.
        requestConfig(order.payInfo.money(), new ResultCallback<PayConfig>() {
            @Override
            public void onResult(AlResult<PayConfig> result) {
                if (result.success()) {
                    youbi = result.data().youbi();
                }
                // The request's success or failure passes through, with the balance kept, -1 if
                // never known.
                callback.onResult(new AlResult<Double>(result, youbi));
            }
        });
    }

    /** The player's coupons. */
    public CouponProvider getCouponProvider() {
        return couponProvider;
    }

    /** The state of the order being paid, with the key the billing server gave it. */
    public PayResultStatus getPayStatus() {
        return payStatus;
    }

    /** The same as {@link #getPayStatus()}. */
    public PayResultStatus getPayResult() {
        return getPayStatus();
    }

    /** The order the billing server created last. */
    public OrderStore getOrderStore() {
        return orderStore;
    }

    /**
     * The status page closes: a paid order is settled.
     */
    public void onStatusShown() {
        settle();
    }

    /**
     * End the recharge and tell the game, once: (true, 0) when paid, else false with the state's
     * code: 2 pending, 3 failed, 1 when closed before an order was created.
     */
    public void finishRecharge() {
        // The listener is cleared before settling and calling back, so a second call, including
        // one from getPayListener's onPaid, returns here.
        OperateCenter.OnRechargeFinishedListener l = listener;
        if (l == null) {
            return;
        }
        listener = null;
        settle();
        l.onRechargeFinished(payStatus.status == AlResult.SUCCESS, payStatus.status, payStatus.message);
    }

    /**
     * Record and notify a paid order, once whichever page it was seen paid on.
     */
    private void settle() {
        // The once-only rule rests on Notifier.notifyPaid setting settled; this method never sets
        // it itself.
        if (!settled && order != null && payStatus.status == AlResult.SUCCESS) {
            RechargeRecorder.save(order.getRecordData());
            notifier.notifyPaid(order);
        }
    }

    /** Tells that the recharge's order is paid. */
    public Notifier getNotifier() {
        return notifier;
    }

    /**
     * The game's listener as a {@link PayListener} while it has not heard how the recharge
     * ended, else null.
     */
    public PayListener getPayListener() {
        // A new listener each call. onPaid ignores its order and ends the recharge, so the game
        // hears the current pay state.
        return listener == null ? null : new PayListener() {
            @Override
            public void onPaid(RechargeOrder order) {
                finishRecharge();
            }
        };
    }

    /** The history of the player's orders, or null when nobody is logged in. */
    public HistoryRepository getHistoryRepository() {
        // Null whenever nobody is logged in, so callers must check.
        return AppConfigs.get().currentUser().isValid() ? historyRepository : null;
    }

    /**
     * Tells that the order of the recharge is paid, once a recharge: after it,
     * {@link #settle()} does nothing.
     */
    public final class Notifier {
        /** The order is paid. */
        public void notifyPaid(RechargeOrder paid) {
            // An inner class so it can set the manager's settled flag; later calls in the same
            // recharge do nothing.
            if (!settled) {
                settled = true;
                Logger.debug("recharge paid: %s", paid.getOrderId());
            }
        }
    }

    /**
     * Hears a paid order.
     */
    public interface PayListener {
        /** The order is paid: the game hears it at once. */
        void onPaid(RechargeOrder order);
    }

    /**
     * The game's union.
     */
    public UnionInfo unionInfo() {
        return unionInfo;
    }
}
