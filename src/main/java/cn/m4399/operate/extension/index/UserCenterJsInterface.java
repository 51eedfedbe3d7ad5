package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.MessageReadRecord;
import cn.m4399.operate.NoticeReadRecord;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The native side of the user center's dialogs, "opeNativeApi" to their pages: the page's ready
 * call, closing, back to game, the vice page, the corner form and the read notices and messages.
 * Calls arrive on the page's thread and run on the activity's.
 */
@Keep
public class UserCenterJsInterface {

    private final Activity activity;
    private final Dialog dialog;
    private final String url;
    private final ResultCallback<Void> onLoaded;

    /**
     * @param webView  The page's view, which the dialog shows.
     * @param dialog   The dialog that shows the page.
     * @param url      The user center's page that {@link #showUserCenter()} opens in the corner
     *                 form; empty where the dialog has none.
     * @param onLoaded Hears the page's ready call.
     */
    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog dialog, String url,
                                 ResultCallback<Void> onLoaded) {
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
        this.onLoaded = onLoaded;
    }

    /**
     * Bridge calls arrive on the WebView's own thread, and UI work has to move to the main thread.
     * Once the activity is finishing or gone, the job is dropped, so nothing touches a dead
     * window.
     */
    private void post(Runnable job) {
        if (Activities.isAlive(activity)) {
            activity.runOnUiThread(job);
        }
    }

    /**
     * The page has loaded and can take calls.
     */
    @JavascriptInterface
    public void ready() {
        post(new Runnable() {
            @Override
            public void run() {
                // This is posted, so the callback hears the ready call on the main thread.
                onLoaded.onResult(AlResult.OK);
            }
        });
    }

    /**
     * Close the dialog.
     */
    @JavascriptInterface
    public void close() {
        post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Close the SDK's pages, so the game is in front.
     */
    @JavascriptInterface
    public void backToGame() {
        post(new Runnable() {
            @Override
            public void run() {
                BackGameHelper.backToGame(activity);
            }
        });
    }

    /**
     * Open a page over this one.
     *
     * @param keepAlive Keep the screen on while it shows (a live page).
     */
    @JavascriptInterface
    public void openVicePage(final String pageUrl, final boolean keepAlive) {
        post(new Runnable() {
            @Override
            public void run() {
                // A new page is made on every call, so two calls open two pages over this dialog.
                new ViceDialog(activity, dialog, pageUrl, keepAlive).show();
            }
        });
    }

    /**
     * Open the user center in the corner form, in place of this dialog; going back from there
     * shows the dialog again.
     */
    @JavascriptInterface
    public void showUserCenter() {
        // This is checked on the calling thread. Without a URL nothing is posted and this dialog
        // stays open.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // This dialog is dismissed before the corner form opens, so the two never show
                // together.
                dialog.dismiss();
                UserCenterFragment.showUserCenter(activity, url);
            }
        });
    }

    /**
     * The player has read the notice, the newest one.
     */
    @JavascriptInterface
    public void readNotice(String id) {
        // This is not posted, so it runs on the bridge thread and records even after the activity
        // is gone.
        new NoticeReadRecord().markRead(id);
    }

    /**
     * The player has read the message, the newest one.
     */
    @JavascriptInterface
    public void readMessage(String id) {
        // Like readNotice, this runs on the bridge thread and does not depend on the activity
        // being alive.
        new MessageReadRecord().markRead(id);
    }
}
