/*
 * Guides the user through three ordered checks on a pad device: network connectivity, an installed
 * game box at version 3.8.1 or later, and a purchase of this game. Each check is a row described
 * by an int[4] in the static stepItems array: {1-based index, title string id, action label string
 * id or 0, state}. onResume runs refreshSteps, which recomputes the states and redraws rows
 * through refreshStep. When the purchase row enters the checking state, refreshStep starts
 * PadActions.startCheck once. The outcome returns in onActivityResult with request code 2, and
 * result 3 leads to reportPurchase and a collapse animation that reports OK to
 * PadActions.resultCallback and finishes the activity.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.LegacyCleaner;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.FileOpener;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * 适配 PAD 处理流程。
 */
public class CheckFragment extends AbsFragment {
    /**
     * 处理状态未处理
     */
    private static final int NORMAL = -1;
    /**
     * 处理状态已经处理，成功
     */
    private static final int SUCCESS = 0;
    /**
     * 处理状态已经处理，失败
     */
    private static final int FAILURE = 3;
    /**
     * 处理流程
     */
    private static int[][] stepItems;
    /**
     * 注册网络变化广播
     */
    private NetworkCheck networkReceiver;
    /**
     * 上一次购买框跳转回来的结果
     */
    private int lastResult = -1;
    /**
     * Keeps refreshStep from calling PadActions.startCheck more than once per check;
     * onActivityResult clears it so a later check can start.
     */
    private boolean spinnerStarted;

    /**
     * Rows are matched by position. For example, step 3 maps to child 2, so rows must already be
     * in the container in step order. The action label is only overwritten when ints[2] is
     * non-zero, so a 0 keeps the text already on the view. The row's line is hidden while the step
     * is NORMAL and shown in every other state.
     */
    private View bindStepView(LinearLayout ll, int[] ints) {
        // 索引从 0 开始，步骤的 index 从 1 开始，所以这里要再减一。
        View view = ll.getChildAt(ints[0] - 1);
        ((TextView) view.findViewById(ResourceHelper.viewId("m4399_pad_tv_step")))
                .setText(String.valueOf(ints[0]));
        // Title max width is 172dp when neither the config nor the activity's requested
        // orientation is portrait, and 126dp otherwise.
        TextView title = view.findViewById(ResourceHelper.viewId("m4399_pad_tv_title"));
        // 最大宽度兼容不同屏幕。
        float maxMax = !OperateCenter.getInstance().getConfig().isPortrait()
                && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? 172.0F : 126.0F;
        title.setMaxWidth(ResourceHelper.dpToPx(maxMax));
        title.setText(ints[1]);
        TextView action = view.findViewById(ResourceHelper.viewId("m4399_pad_tv_set_action"));
        if (ints[2] != 0) {
            action.setText(ints[2]);
        }
        if (ints[3] == NORMAL) {
            ll.getChildAt(ints[0] - 1).findViewById(ResourceHelper.viewId("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            ll.getChildAt(ints[0] - 1).findViewById(ResourceHelper.viewId("m4399_pad_line")).setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Any state other than SUCCESS, FAILURE or NORMAL counts as checking; the code uses 2 for
     * this. For example, state 2 gives positive=true and isLoading=true: the action is hidden, the
     * spinner is shown, and the check starts if none is running. FAILURE is the only state that
     * shows the action button, and it colours the row red.
     */
    private void refreshStep(int[] ints) {
        int color1 = ResourceHelper.colorId("m4399_pad_color_white_dedede");
        int color2 = ResourceHelper.colorId("m4399_pad_color_black_000000");
        boolean positive = false;
        boolean isLoading = false;
        boolean isFailure = false;

        if (ints[3] == SUCCESS) {
            positive = true;
            isLoading = false;
            isFailure = false;
            color1 = color2 = ResourceHelper.colorId("m4399_ope_color_primary");
        } else if (ints[3] == FAILURE) {
            positive = false;
            isLoading = false;
            isFailure = true;
            color1 = color2 = ResourceHelper.colorId("m4399_pad_color_red_ff5746");
        } else if (ints[3] != NORMAL) {
            // 检测中
            positive = true;
            isLoading = true;
            isFailure = false;
        } else {
            positive = true;
            isLoading = false;
            isFailure = false;
            color2 = ResourceHelper.colorId("m4399_pad_color_gray_40000000");
        }

        LinearLayout container = (LinearLayout) findView(ResourceHelper.viewId("m4399_pad_id_ll_item"));
        View itemView = bindStepView(container, ints);
        ((GradientDrawable) itemView.findViewById(ResourceHelper.viewId("m4399_pad_tv_step"))
                .getBackground()).setColor(getResources().getColor(color1));
        ((TextView) itemView.findViewById(ResourceHelper.viewId("m4399_pad_tv_title"))).setTextColor(getResources().getColor(color2));
        itemView.findViewById(ResourceHelper.viewId("m4399_pad_tv_set_action")).setVisibility(
                positive ? View.GONE : View.VISIBLE);

        View progress = itemView.findViewById(ResourceHelper.viewId("m4399_pad_progress"));
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        // 以非未处理继续逻辑。
        if (ints[3] == NORMAL) return;

        if (!isLoading) {
            // After a finished check, the OK icon is shown for success and hidden for failure.
            itemView.findViewById(ResourceHelper.viewId("m4399_pad_iv_ok")).setVisibility(isFailure ? View.GONE : View.VISIBLE);
            progress.clearAnimation();
        } else {
            // 避免反复进入。
            if (!spinnerStarted) {
                progress.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceHelper.animId("m4399_ope_rotate_refresh")));
                // Called only on the first checking refresh. Repeated refreshes, such as each
                // onResume, would otherwise launch a new check every time.
                PadActions.startCheck(this);
                spinnerStarted = true;
            }
        }
    }

    /**
     * Appends an inflated row, then binds it through bindStepView, which looks it up by index-1.
     * Steps must therefore be added as 1, 2, 3. The last step (index 3) hides its connector line.
     */
    private void addStep(int[] stepItem, View.OnClickListener listener) {
        LinearLayout ll = (LinearLayout) findView(ResourceHelper.viewId("m4399_pad_id_ll_item"));
        ll.addView(AppConfig.inflate(ResourceHelper.layoutId("m4399_pad_flow_item")));
        View view = bindStepView(ll, stepItem);
        view.findViewById(ResourceHelper.viewId("m4399_pad_tv_set_action")).setOnClickListener(listener);
        if (stepItem[0] == 3) {
            ll.getChildAt(stepItem[0] - 1).findViewById(ResourceHelper.viewId("m4399_ope_id_view_line")).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the purchase row as successful right away, then waits 500ms on the verify layout
     * before reporting to the server and collapsing the panel.
     */
    private void reportPurchase(String reportUrl, String uid) {
        // 开始上报
        final PurchaseVerifier purchaseVerifier = new PurchaseVerifier();
        purchaseVerifier.setReportUrl(reportUrl);
        purchaseVerifier.setUid(uid);
        stepItems[2][1] = ResourceHelper.stringId("m4399_pad_purchased_this_game");
        stepItems[2][3] = SUCCESS;
        refreshStep(stepItems[2]);
        final RelativeLayout layout = (RelativeLayout) findView(ResourceHelper.viewId("m4399_pad_verify_layout"));
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                purchaseVerifier.report(getContext());
                collapseVerifyLayout();
            }
        }, 500);
    }

    /**
     * Every step starts NORMAL with no action label. It is rebuilt here because the array is
     * static and may hold states left by another instance.
     */
    private void initSteps() {
        stepItems = new int[][]{
                new int[]{
                        1, ResourceHelper.stringId("m4399_pad_connect_network"), 0, NORMAL
                },
                new int[]{
                        2, ResourceHelper.stringId("m4399_pad_install_game_box"), 0, NORMAL
                },
                new int[]{
                        3, ResourceHelper.stringId("m4399_pad_purchased"), 0, NORMAL
                },
        };

        addStep(stepItems[0], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkCheck.openSettings(getContext());
            }
        });

        addStep(stepItems[1], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PadActions.openGameBox(getContext());
            }
        });

        addStep(stepItems[2], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network only a toast is shown. With one, the action depends on the
                // last purchase result: 1 starts login, 2 starts purchase, and 4 puts the row back
                // into checking (state 2). Any other value does nothing.
                if (Activities.isNetworkAvailable()) {
                    if (lastResult == 1) {
                        PadActions.login(getContext());
                    } else if (lastResult == 2) {
                        PadActions.purchase(getContext());
                    } else if (lastResult == 4) {
                        // 重新进入检测中状态
                        stepItems[2][3] = 2;
                        // Starts a new check only if spinnerStarted was cleared, which
                        // onActivityResult does.
                        refreshStep(stepItems[2]);
                    }
                } else {
                    ToastUtil.show(ResourceHelper.stringId("m4399_network_error_no_connection"));
                }
            }
        });
    }

    /**
     * Shrinks the verify panel from its measured height to 74dp. For example, density 2.0 gives
     * (int)(148 + 0.5) = 148px. A fixed density is used when the fragment is no longer added and
     * resources may not be available.
     */
    private void collapseVerifyLayout() {
        final RelativeLayout layout = (RelativeLayout) findView(ResourceHelper.viewId("m4399_pad_verify_layout"));
        int from = layout.getMeasuredHeight();
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162F;
        int to = (int) ((density * 74) + 0.5f);

        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start of the animation, the visibility of the verify container, the
                // success view and the pass tip is switched.
                setInvisible(ResourceHelper.viewId("m4399_pad_verify_container"), false);
                setInvisible(ResourceHelper.viewId("m4399_pad_success"), true);
                setInvisible(ResourceHelper.viewId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The delay keeps the collapsed success state on screen for 800ms before OK is
                // reported and the activity closes.
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PadActions.resultCallback.onResult(AlResult.OK);
                        finishActivity();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // Each frame writes the animated height back into the layout params so the panel
                // resizes.
                params.height = (Integer) valueAnimator.getAnimatedValue();
                layout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layoutId("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout layout = (RelativeLayout) findView(ResourceHelper.viewId("m4399_pad_verify_layout"));
        if (Activities.isAlive(getActivity())) {
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Panel width is 407dp when neither the config nor the requested orientation is
            // portrait, and 308dp otherwise; it is applied only while the activity is alive.
            float width = !OperateCenter.getInstance().getConfig().isPortrait()
                    && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? 407.0F : 308.0F;
            lps.width = ResourceHelper.dpToPx(width);
        }

        // Reapplying the params makes the view lay out again with the width changed above.
        layout.setLayoutParams(layout.getLayoutParams());

        initSteps();

        // Besides connectivity, package add, replace and remove events are delivered to
        // NetworkCheck, so installing or updating apps is observed as well as network changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        if (Activities.isAlive(getActivity())) {
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    @Override
    public boolean isInterceptingBack() {
        // Back presses are always consumed (true is returned), after FileOpener.open is called
        // with the current app config.
        FileOpener.open(AppConfigs.getInstance().getCurrent());
        return true;
    }

    /**
     * With no network, only step 1 is updated, set to FAILURE, and drawn through the final
     * refreshStep below; steps 2 and 3 are left as they were.
     */
    void refreshSteps() {
        if (!Activities.isNetworkAvailable()) {
            // 网络状态
            stepItems[0][1] = ResourceHelper.stringId("m4399_pad_un_connect_network");
            stepItems[0][3] = FAILURE;
        } else {
            // 网络状态
            stepItems[0][1] = ResourceHelper.stringId("m4399_pad_connected_network");
            stepItems[0][3] = SUCCESS;
            refreshStep(stepItems[0]);

            final String version = FileOpener.getGameBoxVersion();
            // 游戏是否安装，安装版本是否是新版本
            if (!TextUtils.isEmpty(version) && version.compareTo("3.8.1") >= 0) {
                stepItems[1][1] = ResourceHelper.stringId("m4399_pad_installed_game_box");
                stepItems[1][3] = SUCCESS;
                refreshStep(stepItems[1]);

                // 尚无购买结果时，购买步骤显示为检测中。
                if (lastResult == -1) {
                    // With no purchase result yet, state 2 puts the row into checking, which
                    // triggers PadActions.startCheck through refreshStep.
                    stepItems[2][3] = 2;
                    refreshStep(stepItems[2]);
                }
                return;
            } else {
                // 未安装或者，安装版本低于新版本
                stepItems[1][1] = ResourceHelper.stringId(TextUtils.isEmpty(version) ?
                        "m4399_pad_not_installed_game_box" : "m4399_pad_game_box_version_is_lower");
                stepItems[1][2] = ResourceHelper.stringId(TextUtils.isEmpty(version) ?
                        "m4399_pad_install_now" : "m4399_pad_upgrade_now");
                stepItems[1][3] = FAILURE;
                refreshStep(stepItems[1]);

                stepItems[2][1] = ResourceHelper.stringId("m4399_pad_purchased");
                stepItems[2][3] = NORMAL;
                refreshStep(stepItems[2]);
                return;
            }
        }
        // Reached only in the no-network branch, because both network branches return early.
        refreshStep(stepItems[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result ends the current check, so the next checking state can start a new
        // one.
        spinnerStarted = false;
        switch (requestCode) {
            // 购买检查的返回结果
            case 2: {
                // The row defaults to failure with a retry label. That default stays for a null
                // intent and for any result code other than 1, 2 or 3.
                stepItems[2][1] = ResourceHelper.stringId("m4399_pad_failure");
                stepItems[2][2] = ResourceHelper.stringId("m4399_pad_retry");
                stepItems[2][3] = FAILURE;
                if (null == data) {
                    refreshStep(stepItems[2]);
                    return;
                }

                // A missing "result" extra reads as 0. Result 3 returns early through
                // reportPurchase, so the failure refresh below is skipped.
                lastResult = data.getIntExtra("result", 0);
                if (lastResult == 3) {
                    String reportUrl = data.getStringExtra("report_url");
                    String uid = data.getStringExtra("uid");
                    reportPurchase(reportUrl, uid);
                    return;
                } else if (lastResult == 1) {
                    stepItems[2][1] = ResourceHelper.stringId("m4399_pad_un_login");
                    stepItems[2][2] = ResourceHelper.stringId("m4399_pad_login_now");
                } else if (lastResult == 2) {
                    stepItems[2][1] = ResourceHelper.stringId("m4399_pad_un_purchase");
                    stepItems[2][2] = ResourceHelper.stringId("m4399_pad_purchase_now");
                }
                stepItems[2][3] = FAILURE;
                refreshStep(stepItems[2]);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 游戏盒版本低于 6.3.0.37 时的处理。
        String version = FileOpener.getGameBoxVersion();
        if (!TextUtils.isEmpty(version) && FileOpener.compareVersions(version, "6.3.0.37") < 0) {
            setOrientation(1);
            LegacyCleaner.clean(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity is finishing or destroyed by now, so it is only checked to be there.
        if (null != getActivity()) {
            // Releases the receiver registered in initViews.
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the result on pause lets the next onResume start a fresh check. An activity
        // result delivered before onResume sets lastResult again, so refreshSteps then leaves the
        // purchase row as onActivityResult drew it.
        lastResult = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSteps();
    }
}
