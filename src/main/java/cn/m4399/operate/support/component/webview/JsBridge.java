package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the URLs a page navigates to that it accepts, such as a callback URL.
 */
public interface JsBridge {
    /**
     * Whether this bridge handles the URL.
     */
    boolean accept(String url);

    /**
     * Handle an accepted URL.
     *
     * @return Whether the URL was consumed, so the web view does not load it.
     */
    boolean handle(WebView view, String url);
}
