package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * The complaint page's bridge, "CommitComplaintsSuccess": the page tells it that the complaint
 * was submitted.
 */
@Keep
public class ComplaintsJSHandler {

    /**
     * Hears the page's success, on the main thread.
     */
    public interface Listener {
        void onSuccess();
    }

    /**
     * Read only on the main thread, inside the posted runnable.
     */
    private Listener listener;

    /**
     * Set who hears the page's success.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The complaint was submitted; called by the page on its own thread.
     */
    @Keep
    @JavascriptInterface
    public void onCommitSuccess() {
        // The page calls in on a WebView thread. Posting moves the listener to the main thread so
        // it can touch views. A listener null at run time hears nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }
}
