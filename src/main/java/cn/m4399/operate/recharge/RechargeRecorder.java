package cn.m4399.operate.recharge;

import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.StatEvent;

/**
 * Records paid orders, as statistics events.
 */
public final class RechargeRecorder {

    private RechargeRecorder() {
    }

    /**
     * Record a paid order: its id and the money paid.
     */
    public static void save(OrderFinished record) {
        // The order's pay id goes as the event message and the payable money as its code.
        new StatEvent().event("recharge.paid").message(record.payId()).code(record.payable()).commit();
    }
}
