/*
 * First payment step, where the user chooses a channel and pays with it. The layout and inflater
 * come from the current channel. The inflater reports a choice through onChannelSelected, which
 * replaces the channel and rebinds the confirm button so its label and action match the choice.
 * Pressing the button runs the channel's action and sends its result to onPayResult.
 */
package cn.m4399.operate.recharge.channel;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/** 渠道选择界面。从入口界面下一步 */
public class ChannelFragment extends AbsPayFragment implements ChannelSelectListener {
    @Override
    protected int getLayoutId() {
        return channel.getLayoutRes();
    }

    @Override
    protected void initViews() {
        channel.getInflater().inflate((AbsActivity) getActivity(), rootView, this);
        bindConfirmButton();
    }

    protected void bindConfirmButton() {
        TextView btnPay = findView(ResourceHelper.getId("m4399_pay_tv_confirm"));
        btnPay.setText(channel.getButtonLabel());
        btnPay.setOnClickListener(new View.OnClickListener() {
            // Each bindConfirmButton call creates a new listener, so this timestamp starts again
            // at 0 after a channel change.
            long lastClickTime;
            private static final int MIN_CLICK_DELAY_TIME = 2000;

            @Override
            public void onClick(View v) {
                long currentTime = SystemClock.elapsedRealtime();
                // lastClickTime is updated even when a click is ignored. With clicks at 1000, 2500
                // and 4000 ms, the later two come less than 2000 ms after the one before, so both
                // are dropped.
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    // Start the channel logic to pay via the chosen channel.
                    channel.getAction().perform((AbsActivity) getActivity(), rootView, order, new ResultCallback<PayResultStatus>() {
                        @Override
                        public void onResult(AlResult<PayResultStatus> status) {
                            onPayResult(status);
                        }
                    });
                }
                lastClickTime = currentTime;
            }
        });
    }

    @Override
    public void onChannelSelected(String id) {
        // Puts the chosen channel into the order and rebuilds the first-step channel for it, then
        // rebinds the button with its label and action.
        order.setChannel(id);
        // TYPE_CARD selects the first-step table, so the rebuilt channel is the entry or next-step
        // variant for this id.
        channel = new ChmodFactory().createChannel(id, ChmodFactory.TYPE_CARD);
        bindConfirmButton();
    }
}
