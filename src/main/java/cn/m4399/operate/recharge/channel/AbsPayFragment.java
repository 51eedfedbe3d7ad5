/*
 * Base for payment screens. It takes the current order from RechargeManager, builds that order's
 * PayChannel, and routes the payment outcome to the next screen. isReady loads the order and
 * creates the channel from the order's channel id and the fragment-level argument. onResume starts
 * the channel's status poller when there is one, and onPause and onDestroyView stop it. Results
 * from polling or from subclasses go to onPayResult, which replaces this screen with either an
 * inquiry screen or a status screen.
 */
package cn.m4399.operate.recharge.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayStatusPoller;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsFragment;

/** 渠道支付响应界面的基类 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";
    PayChannel channel;
    RechargeOrder order;
    private final Handler handler = new Handler();
    /**
     * Posted on the handler to rerun onResume's polling check later; onPause removes it.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            onResume();
        }
    };

    protected void onPayResult(AlResult<?> status) {
        Logger.e("*************: %s", status);
        String channelId = order.getChannel();
        // Only the progress succeeded, including success and failure, need to query
        // server side for the ensure status.
        boolean needInquire = status.success()
                && !"0".equals(channelId)
                && !"55".equals(channelId);
        // For example, a successful result on channel "39" goes to InquiryFragment, while success
        // on "0" or "55", or any failed result, goes straight to PayStatusFragment.
        AbsFragment fragment = needInquire ? new InquiryFragment() : new PayStatusFragment();
        replaceFragment(fragment, false);
    }

    @Override
    protected boolean isReady() {
        // Restore order
        order = RechargeManager.getInstance().getOrder();
        // Without a stored order or fragment arguments, the screen is not ready and no channel is
        // created.
        if (null == order || null == getArguments()) return false;

        // Create channel with order.
        int level = getArguments().getInt(KEY_FRAGMENT_LEVEL, 0);
        channel = new ChmodFactory().createChannel(order.getChannel(), level);
        // createChannel returns null when the id is not in the table for that level, and then the
        // screen reports itself as not ready.
        return null != channel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PayStatusPoller statusPoller = channel.getStatusPoller();
        if (null != statusPoller) statusPoller.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatusPoller statusPoller = channel.getStatusPoller();
        // Polling and its retry stop whenever the page leaves the foreground and restart in
        // onResume.
        if (null != statusPoller) statusPoller.stop();
        handler.removeCallbacks(retry);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When isChecked is true, the broken-state toast is skipped and polling starts without
        // checking which activity is on top.
        boolean checked = AppConfigs.getInstance().isChecked();
        if (RechargeManager.getInstance().isInvalid()) {
            if (!checked) ToastUtil.show(ResourceHelper.getStringId("m4399_error_broken_state"));
            Logger.error("ERROR: sdk object destroyed or activity invalid...");
            return;
        }

        PayStatusPoller statusPoller = channel.getStatusPoller();
        // Poll the pending result of pay async.
        if (null != statusPoller && Activities.isAlive(getActivity())) {
            if (checked) {
                statusPoller.poll(getActivity(), new ResultCallback<PayResultStatus>() {
                    @Override
                    public void onResult(AlResult<PayResultStatus> status) {
                        onPayResult(status);
                    }
                });
            } else {
                // Reads the class name of the top activity in the most recent running task and
                // compares it with RechargeActivity.
                ActivityManager.RunningTaskInfo topTask = ((ActivityManager) getActivity()
                        .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
                String topActivityName = topTask.topActivity.getClassName();
                // top page isn't SDK.
                if (!topActivityName.equals(RechargeActivity.class.getName())) {
                    // The old retry is removed before the new one is posted, so at most one retry
                    // is ever pending.
                    handler.removeCallbacks(retry);
                    // The retry calls this onResume again. The top-activity check therefore
                    // repeats every 2 seconds until RechargeActivity is on top or the page pauses.
                    handler.postDelayed(retry, 2000);
                } else {
                    statusPoller.poll(getActivity(), new ResultCallback<PayResultStatus>() {
                        @Override
                        public void onResult(AlResult<PayResultStatus> status) {
                            onPayResult(status);
                        }
                    });
                }
            }

        }
    }
}
