/*
 * Hosts the user center web page in a dialog and keeps it in step with native state by calling
 * functions on the page's opeApi object. show() registers this as an AppConfigs observer, plus a
 * back-to-game receiver and a network listener; dismiss() releases all three. pageLoaded is set by
 * the JS interface's callback and cleared on a web error. It decides whether the back key goes to
 * the page or closes the dialog, and together with firstOpen whether onFirstOpenWindow is sent.
 * The chrome client shows the panel on the first progress event and fetches the red dot once
 * loading reaches 100.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.MessageReadRecord;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.MessageProvider;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.MediaState;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.JsonResponse;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {
    /**
     * Passed to the JS interface; the error view reloads entryUrl instead.
     */
    private final String url;
    private BroadcastReceiver backToGameReceiver;
    /**
     * True once the page's JS interface has reported back, false again after a load error.
     */
    private boolean pageLoaded;
    /**
     * While false, the page gets onFirstOpenWindow once it is loaded and the dialog is showing.
     */
    private boolean firstOpen;

    public UserCenterDialog(Activity activity, String title, String url, boolean openFirst) {
        super(activity, title, 2,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceHelper.layout("m4399_ope_uc_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setAnimation(ResourceHelper.style("m4399.Operate.Anim.New.UserCenterDialog"))
                        .setTheme(ResourceHelper.style("m4399.Operate.UserCenterDialog.Theme"))
                        .setCancelable(true));
        // Needed because receivers, the JS interface and the account refreshes all use
        // getOwnerActivity.
        setOwnerActivity(activity);
        this.url = url;
        firstOpen = openFirst;
    }

    /**
     * Asks the page to show its message red dot only when the latest message id is not marked
     * read.
     */
    private void fetchRedDot() {
        new MessageProvider().fetch(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(AlResult<JsonResponse> result) {
                // A failed request leaves the red dot as it is.
                if (!result.success()) return;

                // 判断红点是否可见
                String msgRedDotId = result.data().json().optString("id");
                if (!new MessageReadRecord().isRead(msgRedDotId)) {
                    // 显示 H5 红点
                    webView.callJsMethod("opeApi.onMSGRedDotVisible", new Object[0]);
                }
            }
        });
    }

    /**
     * 在网页区域之外按下时，关闭浮动提示
     */
    private void bindTouchListener() {

        // Sizes of the navigation area at the right (landscape) or bottom (portrait), used to tell
        // page touches from nav-bar touches.
        final int navBarWidth = IndexDialogHelper.windowDimension(getWindow(), "right");
        final int navBarHeight = IndexDialogHelper.windowDimension(getWindow(), "height");
        findViewById(ResourceHelper.id("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN is checked, so a gesture dismisses the tips at most once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // For example, in portrait with view height 1000 and navBarHeight 120, a touch
                    // at y < 880 dismisses the floating tips and one in the bottom band does not.
                    if (OperateCenter.getInstance().getConfig().isPortrait()
                            ? y < view.getHeight() - navBarHeight : x < view.getWidth() - navBarWidth) {
                        AppConfigs.getInstance().floatingTips().dismiss();
                    }
                }

                // Returning false lets the web view still handle every touch.
                return false;
            }
        });
    }

    @Override
    public void onWebError(String url, String title) {
        super.onWebError(url, title);

        // The native container replaces the failed page, and the account and menu are refreshed so
        // it shows current data.
        final View container = findViewById(ResourceHelper.id("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        IndexDialogHelper.refreshAccount(getOwnerActivity());
        IndexDialogHelper.refreshMenu(getOwnerActivity());
        IndexDialogHelper.setPanelVisibility(this, View.GONE);
        // Cleared so the back key closes the dialog while the page is broken.
        setPageLoaded(false);

        errorView.findViewById(ResourceHelper.id("m4399_webview_error_view_container")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while offline, so the error view stays up.
                        if (!Activities.isNetworkConnected()) return;

                        IndexDialogHelper.setPanelVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);
                        // The entry URL is reloaded with history cleared, so back navigation
                        // cannot return to the failed page.
                        webView.loadUrlAndClearHistory(entryUrl);
                    }
                }
        );
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public void setFirstOpen(boolean open) {
        firstOpen = open;
    }

    /**
     * Below Android 6.0 the page is also told to pause its videos before the dialog closes.
     */
    @Override
    public void dismiss() {
        // Android 6.0 以下取消音频播放 >_<
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && webView != null) {
            // 添加静音
            webView.callJsMethod("opeApi.onVideosPaused", new Object[0]);
        }
        // Each registration made in show() is released here.
        AppConfigs.getInstance().unregister(this);

        IndexDialogHelper.unregisterReceiver(getOwnerActivity(), backToGameReceiver);

        super.dismiss();
        // Floating tips resume only after the dialog itself is dismissed.
        AppConfigs.getInstance().floatingTips().resume();

        NetworkMonitor.unregister(getOwnerActivity());
    }

    @Override
    protected void initData() {
        super.initData();

        webView.setTransparentBackground();

        // The JS interface gets the owner activity, web view, this dialog and the url, and calls
        // back when the page is ready.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView,
                this, url, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // This covers a page that finishes loading after show(); show() covers the reverse
                // order, so onFirstOpenWindow is sent exactly once when firstOpen is false.
                if (!firstOpen && !isPageLoaded()) {
                    webView.callJsMethod("opeApi.onFirstOpenWindow", new Object[0]);
                }
                setPageLoaded(true);
            }
        }), "opeNativeApi");

        webView.setWebChromeClient(new ProgressWebChromeClient(webView));
        webView.enableMediaAutoPlay();
        IndexDialogHelper.adjustWindow(getWindow());

        bindTouchListener();
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IndexDialogHelper.setupDialogWindow(getWindow());
    }

    /**
     * Left empty so the base class's detach handling does not run.
     */
    @Override
    public void onDetachedFromWindow() {
        // Do nothing.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: a loaded page handles it itself, otherwise the dialog closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isPageLoaded()) {
                webView.callJsMethod("opeApi.onBackPressed", new Object[0]);
            } else {
                dismiss();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 查询优惠券渲染状态
        String status = AppConfigs.getInstance().coupons().renderStatus().toString()
                .replaceAll(AppConfigs.getInstance().user().uid + "-", "");
        // Sent on every focus change. The status has each "uid-" prefix of the current user
        // removed, so uid 42 turns "42-a,42-b" into "a,b".
        webView.callJsMethod("opeApi.couponRenderStatus", new Object[]{status});
        if (hasFocus) {
            // Videos resume on focus only when MediaState allows it; losing focus always pauses
            // them.
            if (MediaState.canResume()) {
                // 获得焦点时，播放视频
                webView.callJsMethod("opeApi.onVideosResume", new Object[0]);
            }
        } else {
            // 失去焦点时，暂停视频播放
            webView.callJsMethod("opeApi.onVideosPaused", new Object[0]);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        // The base show runs first so the window exists before afterShow adjusts it.
        super.show();
        IndexDialogHelper.afterShow(this);
        AppConfigs.getInstance().register(this);

        // Kept so dismiss() can unregister the same receiver.
        backToGameReceiver = IndexDialogHelper.registerReceiver(getOwnerActivity(), this, "userCenter");

        NetworkMonitor.register(getOwnerActivity(), new NetworkMonitor.Listener() {
            @Override
            public void onChange(String networkState) {
                webView.callJsMethod("opeApi.networkChange", new Object[]{networkState});
            }
        });

        // Handles a page that was already loaded before this show.
        if (!firstOpen && isPageLoaded()) {
            webView.callJsMethod("opeApi.onFirstOpenWindow", new Object[0]);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only user-model changes refresh the page, account and menu; other updates are ignored.
        if (o instanceof UserModel) {
            webView.callJsMethod("opeApi.onUserRefresh", new Object[0]);
            IndexDialogHelper.refreshAccount(getOwnerActivity());
            IndexDialogHelper.refreshMenu(getOwnerActivity());
        }
    }

    private class ProgressWebChromeClient extends AlWebView.ProgressTitleChromeClient {

        /**
         * Both flags make their action run once per chrome client.
         */
        private boolean firstProgress = true;
        private boolean redDotPending = true;

        public ProgressWebChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 获取红点
            if (newProgress > 99 && redDotPending) {
                // Progress above 99 means the page is fully loaded; the flag keeps the red dot
                // fetch to one call.
                fetchRedDot();
                redDotPending = false;
            }
            if (firstProgress) {
                // The panel appears on the first progress event, before loading completes.
                IndexDialogHelper.setPanelVisibility(UserCenterDialog.this, View.VISIBLE);
                firstProgress = false;
            }

        }

    }
}
