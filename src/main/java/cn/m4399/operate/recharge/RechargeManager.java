package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.UnionInfo;

/**
 * Runs a recharge: the order, the channel page, the payment and its result.
 */
public class RechargeManager {

    private static final RechargeManager INSTANCE = new RechargeManager();
    private final UnionInfo unionInfo = new UnionInfo();

    public static RechargeManager instance() {
        return INSTANCE;
    }

    public static RechargeManager getInstance() {
        return instance();
    }

    /**
     * Pay for the order; the listener hears the result.
     */
    public void recharge(Activity activity, Order order, OperateCenter.OnRechargeFinishedListener listener) {
        throw new UnsupportedOperationException("recharge: issue 11");
    }

    /**
     * The game's union.
     */
    public UnionInfo unionInfo() {
        return unionInfo;
    }
}
