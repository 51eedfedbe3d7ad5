/*
 * Base class for full-screen HTML fragments shown as corner pages. It supplies the general layout
 * and a JS object named "accountAction" that can kick the user out. It registers a broadcast
 * receiver that finishes the host activity, and makes taps on the parent layout close the pages.
 * The static fullScreen flag is shared by every instance and subclass: it sets isFullScreen, is
 * passed to CornerPages.setup, and decides whether the portrait slide animation runs. The receiver
 * is registered in onViewCreated and released in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.ResourceHelper;

import org.json.JSONObject;

public class BaseCornerFragment extends HtmlFullScreenFragment {

    /**
     * Static, so a change applies to every corner fragment created after it, not to one instance.
     */
    protected static boolean fullScreen;
    private BroadcastReceiver closeReceiver;

    /**
     * Opens clz inside OperateActivity with the given navigation style, theme, title and URL.
     */
    protected static void openFragment(Activity activity, Class<? extends HtmlFragment> clz,
                                       int navigation, int theme, String title, String url) {
        HtmlFragment.newBuilder().setTargetClass(clz).setTitle(title).setNavigation(navigation).setEntryUrl(url)
                .start(activity, theme, OperateActivity.class);
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any throwable from finishing is printed rather than let out of onReceive.
                    finishActivity();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        // Registered on the activity, so onDestroy must unregister it on that same activity.
        activity.registerReceiver(closeReceiver, CornerPages.closeFilter());
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layout("m4399_ope_uc_general_html");
    }

    @Override
    public void afterSetup() {
        super.afterSetup();
        if (getActivity() == null) return;
        // The slide-from-bottom transition is used only for portrait pages that are not full
        // screen; otherwise the default transition stays.
        if (OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            // 动画
            getActivity().overridePendingTransition(
                    ResourceHelper.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper.anim("m4399_ope_dialog_slide_out_bottom")
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same transition is set before super.onCreate so it applies as the page enters.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            // 动画
            getActivity().overridePendingTransition(
                    ResourceHelper.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper.anim("m4399_ope_dialog_slide_out_bottom")
            );

        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered; clearing the field
        // makes a repeated onDestroy a no-op.
        if (closeReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");
        makeTranslucent(getActivity());

        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }


        // The layout must hold a RelativeLayout with this id, or the cast throws.
        RelativeLayout parent = (RelativeLayout) findView(ResourceHelper.id("m4399_ope_id_rl_parent"));
        // Taps on the backdrop that no child view consumes close the pages.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        CornerPages.setup(getActivity(), parent, fullScreen);
    }

    @Override
    protected boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * 关闭当前页
     */
    protected void closeFragment() {
        // Once the fragment is detached getActivity is null and nothing is closed.
        if (getActivity() != null) {
            CornerPages.close(getActivity());
        }
    }

    @Keep
    public static class AccountActionJsInterface {
        /**
         * Parses data as JSON and kicks the user out of the current activity with code 606, using
         * its "toast" text (empty when absent). Malformed JSON only prints a stack trace.
         */
        @JavascriptInterface
        public void kickOut(String data) {
            try {
                JSONObject json = new JSONObject(data);
                AccountManager.kickOut(AppConfigs.getInstance().currentActivity(), 606,
                        json.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
