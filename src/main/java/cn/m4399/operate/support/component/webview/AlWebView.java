/*
 * Wraps a platform WebView, inflated from a layout into this RelativeLayout, and routes loading,
 * JavaScript calls, back navigation and cleanup through it. Construction inflates the layout,
 * finds the WebView, installs a PageClient and a ProgressTitleChromeClient, then applies settings
 * and appends the configured user-agent suffix. The two loadUrl variants that take a listener
 * store the url and listener in package fields, and the chrome client reads those fields when a
 * page title arrives. The chrome client also drives the SmoothProgressBar from load progress, and
 * it reports pages whose title contains a configured error title, then loads about:blank.
 * Detaching from the window calls release, which installs plain clients and drops the PageClient
 * and the listener.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.m4399.operate.Downloader;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * The wrapped {@code WebView} view, with a progress bar.
 */
public class AlWebView extends RelativeLayout {
    public static final String ABOUT_BLANK = "about:blank";
    /**
     * Only the loadUrl variants that take a listener set this; loadUrl(String) and
     * loadUrlAndClearHistory leave it unchanged. canGoBack(String) treats it as the start page,
     * and the chrome client reports it with web errors.
     */
    String currentUrl;
    /**
     * Read by the chrome client each time a title arrives, so a listener passed to a later load
     * replaces the earlier one; release sets it to null.
     */
    WebErrorListener callback;
    Downloader downloader;
    private WebView webView;
    /**
     * Kept so that the load methods can hand it the JsBridges and release can release it;
     * setWebViewClient replaces it.
     */
    private PageClient webViewClient;

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflation must come first, because bindWebView finds the WebView among the inflated
     * children.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(ResourceHelper.layout("m4399_ope_support_webview_layout"), this);
        bindWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true); // 显示放大缩小 controller
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);

        // Pages are fetched from the network without using the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow passive HTTP content (images, media) inside HTTPS pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Below API 19 this passes false, so images are not loaded automatically there.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        // This runs after the other settings, so the suffix is appended to the WebView's default
        // user agent.
        appendUserAgent(AppConfig.instance().userAgentSuffix);
    }

    private void bindWebView() {
        webView = findViewById(ResourceHelper.id("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press goes back one page rather than two.
                // Returning false leaves the back key to the host when there is no history or
                // Activities disallows it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && webView.canGoBack() && Activities.isBackAllowed()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webViewClient = new PageClient(getContext(), this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new ProgressTitleChromeClient(AlWebView.this));
        configureSettings();
    }

    /**
     * clearCache(true) also deletes the disk cache files. Cookies stay enabled while the session
     * cookies and the stored cookies are removed.
     */
    public void clearAllData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object obj, String interfaceName) {
        webView.addJavascriptInterface(obj, interfaceName);
    }

    /**
     * Only for Android >= 4.4 (API Level 19)
     *
     * @param js      JavaScript script object.
     * @param handler The callback handler for evaluating result backend.
     */
    public void evaluateJs(String js, ValueCallback<String> handler) {
        webView.evaluateJavascript(js, handler);
    }

    /**
     * Load url with default header.
     *
     * @param url      Loaded url.
     * @param callback Call backs when an error occurs.
     */
    public void loadUrl(String url, WebErrorListener callback, JsBridge... jsBridges) {
        currentUrl = url;
        this.callback = callback;
        webViewClient.setJsBridges(jsBridges);
        webView.loadUrl(url, new HashMap<String, String>());
    }

    /**
     * Same as {@link #loadUrl(String, WebErrorListener, JsBridge...)}, but sends the given
     * headers with the request.
     *
     * @param url         Loaded url.
     * @param headers     The headers to send with the request.
     * @param callback    Call backs when an error occurs.
     * @param jsBridges Handlers will call while the url are loading.
     */
    public void loadUrlWithHeaders(String url, Map<String, String> headers,
                                   WebErrorListener callback,
                                   JsBridge... jsBridges) {
        currentUrl = url;
        this.callback = callback;
        webViewClient.setJsBridges(jsBridges);
        webView.loadUrl(url, headers);
    }

    /**
     * Builds a javascript: url that calls window.<method>. For example, callJsMethod("f", "a'b",
     * 3, null) gives javascript:window.f('a\'b',3,undefined); and with no arguments the result is
     * javascript:window.f();. Backslashes are escaped before quotes so that the backslashes added
     * for quotes are not doubled. Non-string arguments are appended through their string form.
     */
    public void callJsMethod(String method, Object... args) {
        String format;
        Object[] param;
        if (args == null || args.length <= 0) {
            param = new Object[]{method};
            format = "javascript:window.%s();";
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object arg : args) {
                if (arg == null) {
                    arg = "undefined";
                } else if (arg instanceof String) {
                    // escape so the value stays inside the quoted JS literal
                    arg = "'" + ((String) arg).replace("\\", "\\\\").replace("'", "\\'") + "'";
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(arg);
            }
            param = new Object[]{method, sb};
            format = "javascript:window.%s(%s);";
        }

        String formattedJs = String.format(format, param);
        Logger.e("invoke js method: %s", formattedJs);
        // Loading a javascript: url runs the script in the current page without navigating away.
        webView.loadUrl(formattedJs);
    }

    /**
     * Whether the webView can go back from the given url.
     *
     * @param url Current loaded url.
     * @return If the webView can go back.
     */
    public boolean canGoBack(String url) {
        return !url.equals(ABOUT_BLANK) && !url.equals(currentUrl) && webView.canGoBack();
    }

    /**
     * Plain clients replace ours so that the WebView no longer calls back into the PageClient or
     * the progress/title client. The null check lets release run more than once, as an explicit
     * call and again on detach.
     */
    public void release() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
        callback = null;
    }

    /**
     * Appends the token after a single space. For example, a default user agent "UA" and the token
     * "X" give "UA X". An empty token does nothing, and each call appends again, so calling twice
     * with "X" gives "UA X X".
     */
    public void appendUserAgent(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String userAgent = webView.getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(userAgent)) {
            token = userAgent + " " + token;
        } // else, set the `token` as user agent directly
        webView.getSettings().setUserAgentString(token);
    }

    public void goBack() {
        webView.goBack();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Load the target url and clear the history of webView one second later.
     *
     * @param url custom url
     */
    public void loadUrlAndClearHistory(String url) {
        webView.loadUrl(url);
        // clearHistory keeps only the current entry. Running it at once would keep the old page as
        // current, and the new page would then push that page into history; the one-second delay
        // lets the new load take its place first.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void enableMediaAutoPlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media start without a tap, but only on API 17 and above; on older versions this
            // does nothing.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void setTransparentBackground() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once the view leaves the window, the WebView's clients no longer hold this wrapper's
        // PageClient or listener.
        release();
    }

    public void setDownloader(Downloader downloader) {
        // The same object serves as the WebView's download listener and is kept in the package
        // field downloader.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * Tracking the new client means later setJsBridges and release calls act on it rather than on
     * the one made in bindWebView.
     */
    public void setWebViewClient(PageClient client) {
        webViewClient = client;
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Keeps the wrapper rather than copies of its fields, so the progress bar, currentUrl and
     * callback are read when each event fires.
     */
    public static class ProgressTitleChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public ProgressTitleChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        /**
         * Loads the error-title string array on first use and reuses it afterwards.
         */
        private String[] errorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = ResourceHelper.resources().getStringArray(ResourceHelper.arrayId("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // changeProgress ignores values at or below the current progress and hides the bar
            // once the value equals its max.
            SmoothProgressBar progress = mAlWebView.findViewById(ResourceHelper.id("m4399_smooth_progress_bar"));
            progress.changeProgress(newProgress, true);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            Logger.e("onReceivedTitle: %s, %s", title, mAlWebView.currentUrl);
            WebErrorListener callback = mAlWebView.callback;
            if (callback != null && null != title) {
                // The loop does not stop at a match. A title that contains two error titles calls
                // the listener twice and loads about:blank twice.
                for (String errorTitle : errorTitles()) {
                    if (title.contains(errorTitle)) {
                        callback.onWebError(mAlWebView.currentUrl, title);
                        // Replacing the error page with about:blank also makes canGoBack(String)
                        // return false for it.
                        view.loadUrl(ABOUT_BLANK);
                    }
                }
            }
        }
    }
}
