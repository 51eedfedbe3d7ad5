/*
 * Shows a web page in a closable dialog whose nav bar carries the given title, a back action and a
 * close tool. Unless the title is the information center string, and only when a box app supports
 * the router action, it installs a bridge that intercepts game detail links and opens the native
 * game detail instead. The same title check switches the container to software rendering. On
 * dismiss, the dialog's webview is destroyed to free its memory.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.component.webview.JsBridge;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    /**
     * Serves as both the nav bar text and the switch for the information center behavior; it is
     * compared with equals, so it must not be null.
     */
    private final String title;

    public UserCenterHtmlDialog(Activity owner, String title, String url) {
        super(owner, false, url, 0);
        this.title = title;
    }

    @Override
    public void dismiss() {
        // The base dismissal runs first, so the dialog is already gone before its webview is
        // destroyed.
        super.dismiss();

        // Destroy webview of dialog and release the memory in time.
        WebView webview = webView.findViewById(ResourceHelper.viewId("m4399_native_webview"));
        if (webview != null) {
            webview.destroy();
        }
    }

    @Override
    protected JsBridge[] createJsBridges() {
        // Custom behaviors when opening new urls.
        // For urls of game detail with the format like `http://a.4399.cn/mobile-xxx.html`,
        // jump into the corresponding game details activity depend on the integrated `GameCenter`
        // if exists.
        if (!title.equals(ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_uc_information_center"))) &&
                GameBoxRouter.isActionSupported("com.m4399.gamecenter.action.ROUTER")) {
            return new JsBridge[] { new JsBridge() {
                @Override
                public boolean accept(String url) {
                    boolean shouldOverride = false;
                    if (Activities.isGameBoxEnabled() && 0 <= TextUtils.indexOf(url, "http://a.4399.cn/mobile")) {
                        final String lastPathSegment = Uri.parse(url)
                                .getLastPathSegment()
                                .replace(".html", "");
                        shouldOverride = TextUtils.isDigitsOnly(lastPathSegment) &&
                                0 < Integer.parseInt(lastPathSegment);
                    }

                    return shouldOverride;
                }

                @Override
                public boolean handle(WebView webView, String url) {
                    // Derives the id the same way accept does and launches the native game detail
                    // from the owner activity.
                    final String lastPathSegment = Uri.parse(url)
                            .getLastPathSegment()
                            .replace(".html", "");

                    // Router to game detail
                    new GameBoxRouter().gameDetail(Integer.parseInt(lastPathSegment))
                            .launch(getOwnerActivity());
                    return false;
                }
            } };
        } else {
            return null;
        }
    }

    @Override
    protected void initContent() {
        super.initContent();

        View container = findViewById(ResourceHelper.viewId("m4399_ope_id_ll_container"));

        if (title.equals(ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_uc_information_center")))) {
            // The information center content is drawn with a software layer.
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Back goes through onBackPressed, while the single text tool closes the dialog through
        // closeDialog.
        new NavBar(container)
                .title(title)
                .onBack(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                })
                .addTool(ResourceHelper.layoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                closeDialog();
                            }
                        });
    }
}
