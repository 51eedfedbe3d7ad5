/*
 * Routes a WebView's navigations and its main-frame load errors. Each navigation URL is offered to
 * the bridges in array order. The first bridge that accepts and handles it stops the load;
 * otherwise the view loads the URL itself. Errors go to the AlWebView's callback, and release
 * makes later events do nothing.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web client of an AlWebView: hands each navigation to the page's bridges first and reports
 * load errors to the page's WebErrorListener.
 */
public class PageClient extends WebViewClient {

    protected final Context context;
    private AlWebView alWebView;
    private JsBridge[] jsBridges;

    public PageClient(Context context, AlWebView alWebView) {
        this.context = context;
        this.alWebView = alWebView;
    }

    public void setJsBridges(JsBridge[] jsBridges) {
        this.jsBridges = jsBridges;
    }

    /**
     * Drop the references to the view and its bridges.
     */
    public void release() {
        alWebView = null;
        jsBridges = null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (jsBridges != null) {
            for (JsBridge bridge : jsBridges) {
                // A bridge that accepts the URL but returns false from handle lets the loop go on
                // to the next bridge.
                if (bridge != null && bridge.accept(url) && bridge.handle(view, url)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload reduces to the string form, so both overloads share one
        // bridge lookup.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // After release, or when no callback is set, the error is dropped.
        if (alWebView != null && alWebView.callback != null) {
            alWebView.callback.onWebError(failingUrl, description);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors of sub-resources such as images are ignored. Only a failed main page reaches the
        // callback, through the older overload.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()),
                    request.getUrl().toString());
        }
    }
}
