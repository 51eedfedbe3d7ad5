package cn.m4399.operate.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.LegacyCleaner;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.JsBridge;

/**
 * 全屏显示 Html 页面的 Dialog。
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    /**
     * The theme and builder are passed on unchanged, and both constructors set the owner activity.
     */
    public HtmlFullScreenDialog(Activity activity, String url, int theme, AbsDialog.DialogBuilder builder) {
        super(activity, url, theme, builder);
        setOwnerActivity(activity);
    }

    public HtmlFullScreenDialog(Activity activity, String url, AbsDialog.DialogBuilder builder) {
        super(
                activity,
                url,
                0,
                builder.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                       .setLayout(ResourceHelper.layoutId("m4399_ope_support_fragment_html"))
                       .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                       .setCancelable(true)
        );
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        super.initData();

        LegacyCleaner.hideSystemUi(this);
    }

    @Override
    protected JsBridge[] createJsBridges() {
        return new JsBridge[] {new JsBridge() {
            @Override
            public boolean handle(WebView webView, String url) {
                return false;
            }

            @Override
            public boolean accept(String url) {
                return url.startsWith("m4399://");
            }
        }};
    }
}
