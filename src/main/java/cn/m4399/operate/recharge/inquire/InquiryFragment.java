/*
 * Shows a waiting page while the result of the most recent order is polled, then moves to the
 * final status page. isReady builds an Inquirer from the stored last order, the channel's
 * InquiryService and the key of the shared PayResultStatus. initViews then starts the spinner,
 * starts a one-second loop that redraws the remaining time, and starts the Inquirer. The Inquirer
 * reports back through onResult, which writes the code and message into the shared status before
 * it replaces this page with PayStatusFragment.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.widget.TextView;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.TextHelper;
import cn.m4399.operate.support.component.progress.ProgressIndicator;

/**
 * Fragment for inquiry process.
 *
 * Inquires the result of the last order and shows the remaining time meanwhile.
 */
public class InquiryFragment extends AbsFullScreenFragment implements ResultCallback<Void> {
    private static final int POLL_INTERVAL_MS = 1000;

    private Inquirer inquirer;

    private PayResultStatus getStatusStore() {
        return RechargeManager.getInstance().getPayStatus();
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Set result to global status.
        getStatusStore().setCode(result.code()).setMessage(result.message());

        // Jump to the page shows the final result.
        replaceFragment(new PayStatusFragment(), false);
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayoutRes("m4399_pay_order_inquiry_fragment");
    }

    @Override
    protected boolean isReady() {
        // Inquiry the last order.
        PayOrder lastOrder = RechargeManager.getInstance().getOrderStore().getOrder();
        InquiryService service = InquiryFactory.create(lastOrder.channel);
        String statusKey = getStatusStore().getKey();
        // An Inquirer is built only when InquiryFactory returns a service for the channel and the
        // status key is not empty; otherwise inquirer stays null and isReady returns false.
        if (service != null && !TextUtils.isEmpty(statusKey)) {
            inquirer = new Inquirer(lastOrder.orderId, statusKey, service, this);
        }

        return inquirer != null;
    }

    @Override
    protected void initViews() {
        ProgressIndicator.start(findView(ResourceHelper.getIdRes("m4399_progress_circle")),
            ResourceHelper.getColor(ResourceHelper.getColorRes("m4399_color_progress")), 0);

        final TextView tips = findView(ResourceHelper.getIdRes("m4399_pay_inquiry_tips"));
        // The zero delay draws the text at once. The runnable then reposts itself every
        // POLL_INTERVAL_MS, so the shown seconds follow inquirer.getRemainSeconds() about once a
        // second. initViews uses inquirer with no null check, so it relies on isReady having built
        // it.
        tips.postDelayed(new Runnable() {
            @Override
            public void run() {
                tips.setText(TextHelper.format(
                    ResourceHelper.getStringRes("m4399_pay_inquiry_tips_fmt"),
                    inquirer.getRemainSeconds()));
                tips.postDelayed(this, POLL_INTERVAL_MS);
            }
        }, 0);

        // Start inquiries.
        inquirer.start();
    }

    @Override
    public boolean shouldKeepAlive() {
        return true;
    }
}
