/*
 * Shows a secondary web page in a full-width, cancelable dialog with no animation, stacked above a
 * parent dialog. initData prepares the web view: transparent background, the "opeNativeApi" JS
 * bridge, progress reporting and the surrounding chrome. Each show() applies IndexDialogHelper
 * settings and registers a receiver kept in a field, which dismiss() later unregisters. If the
 * parent is no longer showing when this dialog appears, it closes itself at once.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.IndexDialogHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.ProgressIndicator;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * 次级页面的 Dialog。
 */
public class ViceDialog extends HtmlDialog {

    /**
     * Checked at the end of show(); a parent that is not showing makes this dialog dismiss itself
     * immediately.
     */
    private final Dialog parentDialog;
    /**
     * Forwarded to IndexDialogHelper.configure on every show().
     */
    private final boolean keepAlive;
    /**
     * Null until show() runs; replaced on each show and handed to IndexDialogHelper.unregister in
     * dismiss().
     */
    private BroadcastReceiver receiver;

    public ViceDialog(Activity activity, Dialog parent, String url, AbsDialog.DialogBuilder builder, boolean keepAlive) {
        // Uses the caller's builder, so any settings the caller put on it are overridden for
        // layout, width, cancelable, animation and theme; passes 0 where the other constructor
        // passes 2.
        super(activity, url, 0, builder
                .setLayout(ResourceHelper.layoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                .setCancelable(true)
                .setAnimation(0)
                .setTheme(ResourceHelper.styleId("m4399.Operate.ViceDialog.Theme")));
        setOwnerActivity(activity);
        parentDialog = parent;
        this.keepAlive = keepAlive;
    }

    /**
     * Same dialog settings as the other constructor, but on a fresh builder and with 2 as the
     * third superclass argument.
     */
    public ViceDialog(Activity activity, Dialog parent, String url, boolean keepAlive) {
        super(activity, url, 2, new DialogBuilder()
                .setLayout(ResourceHelper.layoutId("m4399_ope_uc_vice_dialog"))
                .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                .setCancelable(true)
                .setAnimation(0)
                .setTheme(ResourceHelper.styleId("m4399.Operate.ViceDialog.Theme")));
        // For Activity context
        setOwnerActivity(activity);
        parentDialog = parent;
        this.keepAlive = keepAlive;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss(), so the receiver registered in show() is released on every
        // close path that goes through dismiss().
        IndexDialogHelper.unregister(getOwnerActivity(), receiver);
    }

    @Override
    protected void initData() {
        super.initData();

        webView.setTransparentBackground();
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "",
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // 无需处理结果。
                    }
                }), "opeNativeApi");
        // Progress goes to IndexDialogHelper instead of the title-updating behaviour, because the
        // client's override never calls super.
        webView.setWebChromeClient(new ProgressChromeClient(webView));

        // 横屏时刷新导航栏。
        if (!OperateCenter.getInstance().getConfig().isPortrait()) {
            refreshNavBar();
        }
        View v = findViewById(ResourceHelper.viewId("m4399_navigation_bar"));
        if (null != v) {
            // The empty listener consumes taps on the navigation bar so they do not fall through
            // to views underneath.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 只是消费点击事件，避免后面响应。
                }
            });
        }
        ProgressIndicator.attach(
                (ImageView) findViewById(ResourceHelper.viewId("m4399_id_iv_cpb")),
                ResourceHelper.color(ResourceHelper.colorId("m4399_ope_color_c6c6c6")),
                1);
        IndexDialogHelper.setupWindow(getWindow());
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() on every show, so keepAlive is reapplied each time the dialog
        // appears.
        IndexDialogHelper.configure(this, false, keepAlive);
        receiver = IndexDialogHelper.register(getOwnerActivity(), this, "vice");

        // 在整个屏幕范围内布局
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

        if (null != parentDialog && !parentDialog.isShowing()) {
            // Must come after register: dismiss() unregisters the receiver that was just stored in
            // the field.
            dismiss();
        }
    }

    private class ProgressChromeClient extends AlWebView.ProgressTitleChromeClient {

        public ProgressChromeClient(AlWebView parent) {
            super(parent);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            IndexDialogHelper.onProgress(ViceDialog.this, newProgress);
        }
    }
}
