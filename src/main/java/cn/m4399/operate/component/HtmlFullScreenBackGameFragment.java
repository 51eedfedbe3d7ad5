/*
 * A web page fragment that closes its activity when the back-to-game broadcast arrives. initViews
 * registers the receiver and hides the system bars, and onDestroy unregisters it, so the receiver
 * lives only between those two calls.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.LegacyCleaner;
import cn.m4399.operate.extension.index.BackGameHelper;
import cn.m4399.operate.extension.index.IndexDialogHelper;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * 收到返回游戏的广播时关闭页面。
 */
public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    private BroadcastReceiver receiver;

    private void registerBackGameReceiver(final Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any error while finishing is printed and swallowed so it does not escape the
                    // broadcast callback.
                    finishActivity();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        BackGameHelper.register(activity, receiver);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        LegacyCleaner.refreshSystemUi(getActivity());
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Without an attached activity no receiver is registered, and onDestroy then skips
        // unregistering.
        if (getActivity() != null) {
            registerBackGameReceiver(getActivity());
            IndexDialogHelper.hideSystemBars(getActivity().getWindow());
        }
    }

    @Override
    public void onDestroy() {
        // 注销广播
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            // Cleared after unregistering so a second onDestroy does not unregister it again.
            receiver = null;
        }
        super.onDestroy();
    }
}
