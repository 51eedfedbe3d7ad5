/*
 * Dialog that hosts an AlWebView loading entryUrl, with a navigation bar chosen by navigationType.
 * An error view replaces the page when loading fails. initData builds navBar before installing the
 * page client, because every onPageFinished rebinds the bar's back and close buttons depending on
 * whether the web view can go back. The dialog itself is passed to loadUrl as the
 * WebErrorListener, so load failures reach onWebError.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.JsBridge;
import cn.m4399.operate.support.component.webview.PageClient;
import cn.m4399.operate.support.component.webview.WebErrorListener;

public class HtmlDialog extends AbsDialog implements WebErrorListener {

    protected AlWebView webView;
    /**
     * 0 inflates a nav bar outside the page and 1 one inside it. Any other value shows no bar and
     * puts the title on the dialog itself.
     */
    private final int navigationType;
    private NavBar navBar;
    protected final String entryUrl;
    protected View errorView;

    public HtmlDialog(Activity context,
            String url,
            int navigationType,
            DialogBuilder dialogBuilder) {
        super(context, dialogBuilder);
        this.entryUrl = url;
        this.navigationType = navigationType;
    }

    /**
     * Only the outside bar receives the title from params. Both branches return a non-null NavBar,
     * so later navBar calls need no null check.
     */
    private NavBar createNavBar() {
        boolean hasNav = navigationType == 0 || navigationType == 1;
        if (hasNav) {
            boolean insideNav = navigationType == 1;
            ViewStub stub = (ViewStub) findViewById(
                    ResourceHelper.id(
                            insideNav ? "m4399_webview_stub_inside_nav" : "m4399_webview_stub_outside_nav"));
            stub.inflate();
            NavBar navBar = new NavBar(findViewById(ResourceHelper.id("m4399_navigation_bar")));
            if (!insideNav) {

                if (params.title != null) {
                    navBar.setTitle(params.title);
                }
                if (params.titleRes > 0) {
                    navBar.setTitleRes(params.titleRes);
                }
            }
            return navBar;
        } else {
            if (params.title != null) {
                setTitle(params.title);
            }
            if (params.titleRes > 0) {
                setTitle(params.titleRes);
            }

            return new NavBar.EmptyNavBar(getContext());
        }
    }

    /**
     * Makes back on the bar close the dialog. It is used when the page has no history and after
     * load errors.
     */
    private void bindNavClose() {
        navBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Looks up the web view itself, so it can be called before initData assigns webView.
     */
    protected void addJsInterface(Object interfaceToJs, String key) {
        webView = (AlWebView) findViewById(ResourceHelper.id("m4399_webview_parent"));
        webView.addJsInterface(interfaceToJs, key);
    }

    @Override
    public void onWebError(String url, String desc) {
        // The error view is inflated once, on the first error, and reused afterwards. Its
        // listeners are rebound on every call.
        if (errorView == null) {
            ViewStub stub = (ViewStub) findViewById(
                    ResourceHelper.id("m4399_webview_stub_error_view"));
            errorView = stub.inflate();
        }
        // The page is hidden rather than removed, so a retry only has to swap visibility back.
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        bindNavClose();

        errorView.findViewById(
                ResourceHelper.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry restores the page and reloads entryUrl with its history cleared.
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        webView.loadUrlAndClearHistory(entryUrl);
                    }
                });
        errorView.findViewById(ResourceHelper.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The header opens the system settings screen.
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    protected void initViews() {
        applyWidth();
    }

    @Override
    protected void initData() {
        navBar = createNavBar();
        webView = (AlWebView) findViewById(ResourceHelper.id("m4399_webview_parent"));
        webView.setWebViewClient(new PageClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // With history, back steps back within the page and close dismisses the dialog.
                // Without history, back dismisses it. super runs last.
                if (webView.canGoBack(url)) {
                    navBar.setBackListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    });
                } else {
                    bindNavClose();
                }
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(entryUrl, this, createJsBridges());
    }

    /**
     * By default no JS bridges are passed; subclasses override this to expose bridges to the page.
     */
    protected JsBridge[] createJsBridges() {
        return new JsBridge[0];
    }

    protected void close() {
        dismiss();
    }

    protected void refreshNavBar() {
        navBar.refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        WebView nativeWebView = webView.findViewById(ResourceHelper.id("m4399_native_webview"));
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }
}
