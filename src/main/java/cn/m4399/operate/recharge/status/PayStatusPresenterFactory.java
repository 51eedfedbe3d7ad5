package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.PayStatusPoller;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Picks the status page's presenter by the state of the order being paid.
 */
public final class PayStatusPresenterFactory {

    private PayStatusPresenterFactory() {
    }

    /**
     * The presenter of the current state: paid, pending (which can ask again) or failed.
     */
    public static PayStatusPresenter obtain() {
        // Read when obtained. A later change of state needs a new presenter.
        int status = RechargeManager.getInstance().getPayStatus().status;
        // Only pending gets a page that can ask again.
        if (status == AlResult.PROCESSING) {
            return new Pending();
        }
        // E.g. 0 gives "m4399_pay_status_paid" and 1 "…_cancelled". Any other code gives
        // "…_failed".
        return new PayStatusPresenter(ResourceHelper.getStringId("m4399_pay_status_" + PayResultStatus.nameOf(status)));
    }

    /**
     * Pending: a button asks the billing server again and shows the state it gives.
     */
    private static class Pending extends PayStatusPresenter {
        Pending() {
            super(ResourceHelper.getStringId("m4399_pay_status_pending"));
        }

        @Override
        public void bind(final AbsActivity activity, View root) {
            super.bind(activity, root);
            View refresh = root.findViewById(ResourceHelper.getId("m4399_pay_status_refresh"));
            // Shown only by this pending page.
            refresh.setVisibility(View.VISIBLE);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PayStatusPoller().poll(activity, new ResultCallback<PayResultStatus>() {
                        @Override
                        public void onResult(AlResult<PayResultStatus> result) {
                            // The answer itself is not read. Whatever it is, a new status page
                            // replaces this one.
                            activity.replaceFragment(new PayStatusFragment(), false);
                        }
                    });
                }
            });
        }
    }
}
