/*
 * Shows the player complaint page as a web page inside OperateActivity, and wires up its toolbar,
 * surface and script callbacks. show stores the full-screen choice in a static flag, loads the
 * complaint entry and starts the page once the entry arrives. The fragment's lifecycle methods
 * read the same flag later to pick the slide animation, the system-UI handling and the surface
 * binding. A page script that reports a successful submit closes the activity, and so does the
 * back-to-game button or a tap on the surface.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.IcsEntryLoader;
import cn.m4399.operate.extension.index.BackGameHelper;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.SdkSettings;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavBar;

/**
 * 玩家反馈。
 */
public class FeedbackFragment extends HtmlFullScreenFragment {

    /**
     * Static, so the value set by the last show call is shared by every instance and is read
     * later in onCreate, afterSetup, isFullScreen and when binding the surface.
     */
    private static boolean fullScreen = false;

    /**
     * The static flag is set before the asynchronous load, so both the callback and the fragment
     * it starts see the value passed here. A second call made before the first load returns
     * overwrites it.
     */
    public static void show(final Activity activity, boolean full) {
        fullScreen = full;

        // The complaintAdd entry supplies the page title and address, and nothing opens until this
        // callback runs.
        IcsEntryLoader.load(
                activity, "complaintAdd", new ResultCallback<IcsEntryLoader.Entry>() {
                    @Override
                    public void onResult(AlResult<IcsEntryLoader.Entry> result) {
                        // A failed load has no entry: say why and open nothing.
                        if (!result.success()) {
                            ToastUtil.show(result.message());
                            return;
                        }
                        IcsEntryLoader.Entry complaint = result.data();

                        // An sdk_version query carrying the SDK version is added to the entry
                        // address. The theme follows the flag: the platform's no-title full-screen
                        // theme when true, otherwise the SDK's translucent activity theme.
                        HtmlFragment.newBuilder()
                                .setTargetClass(FeedbackFragment.class)
                                .setTitle(complaint.title)
                                .setEntryUrl(UrlUtils.appendQuery(complaint.url, "sdk_version=" + AppConfigs.sdkVersion()))
                                .start(
                                        activity,
                                        fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                                : ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent"),
                                        OperateActivity.class
                                );
                    }
                }
        );
    }

    /**
     * Open the customer-service desk over {@code activity}, the page the address names.
     */
    public static void openCustomerService(Activity activity) {
        SdkSettings.CustomerService settings =
                AppConfigs.getInstance().getSettings().customerService;
        // Nothing opens when the settings mark customer service as disabled.
        if (settings.enabled) {
            String url = settings.url;
            // The chosen fragment is started in OperateActivity under the customer-service web
            // title string, with the settings address as its URL.
            HtmlFullScreenFragment54
                    .builder()
                    .fragment(
                            // 按地址选择客服页面
                            url.contains("https://m.sdk-api.example/openapiv2/")
                                    ? CustomerServiceFragment.class
                                    : CustomerServiceFragment54.class
                    )
                    .title(
                            Integer.valueOf(ResourceHelper.stringId(
                                    "m4399_ope_index_customer_service_web_title"
                            ))
                    )
                    .url(url)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Returns control to the game only while an activity is attached, but calls finishActivity in
     * either case.
     */
    private void backToGame() {
        if (getActivity() != null) {
            BackGameHelper.backToGame(getActivity());
        }

        finishActivity();
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void afterSetup() {
        super.afterSetup();
        // The bottom slide animation applies only in portrait and only when not full screen, and
        // this repeats the check made in onCreate once the parent's setup has run.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            getActivity()
                    .overridePendingTransition(
                            ResourceHelper.animId("m4399_ope_dialog_slide_in_bottom"),
                            ResourceHelper.animId("m4399_ope_dialog_slide_out_bottom")
                    );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate so the transition is overridden as the fragment is first
        // created.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            getActivity()
                    .overridePendingTransition(
                            ResourceHelper.animId("m4399_ope_dialog_slide_in_bottom"),
                            ResourceHelper.animId("m4399_ope_dialog_slide_out_bottom")
                    );
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page script reaches this handler under the name CommitComplaintsSuccess, and its
        // success callback finishes the activity, closing the page after a complaint is submitted.
        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");
        // This has an effect only on Android 8.0 (API 26); see makeTranslucent.
        makeTranslucent(getActivity());
        jsHandler.setListener(new ComplaintsJSHandler.Listener() {
            @Override
            public void onSuccess() {
                finishActivity();
            }
        });

        // The toolbar holds a back arrow, the title from the builder, and two tools: one opens
        // customer service over the current activity and one returns to the game.
        new NavBar(findView(ResourceHelper.viewId("m4399_navigation_bar")))
                .setBackListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The back arrow goes back as the system back key does, through
                                // the fragment's own back handling.
                                goBack();
                            }
                        }
                )
                .setTitle(getTitle())
                .setTools(
                        ResourceHelper.layoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavBar.ToolItem(
                                ResourceHelper.viewId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openCustomerService(getActivity());
                                    }
                                }
                        ),
                        new NavBar.ToolItem(
                                ResourceHelper.viewId("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        backToGame();
                                    }
                                }
                        )
                );

        // 点击 surface 返回游戏
        RelativeLayout root = (RelativeLayout) findView(ResourceHelper.viewId("m4399_ope_id_rl_parent"));
        // A tap that reaches the root layout itself returns to the game. The same view is then
        // handed to bindSurface with the full-screen flag.
        root.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToGame();
                    }
                }
        );
        // 设置响应事件
        BackGameHelper.bindSurface(getActivity(), findView(ResourceHelper.viewId("m4399_ope_id_rl_parent")), fullScreen);
    }

    @Override
    protected boolean isFullScreen() {
        // Overrides the parent's fixed true, so system UI is hidden only when show was called with
        // full set.
        return fullScreen;
    }
}
