package cn.m4399.operate.support.component.webview;

/**
 * Told when a page fails to load.
 */
public interface WebErrorListener {
    /**
     * url is the failing URL and desc the description the web view gave.
     */
    void onWebError(String url, String desc);
}
