/*
 * Opens a web page either as a dialog or as a full-screen fragment turned to the page's own
 * orientation. Both public open methods set the static landscape flag, which openPage and later
 * initViews read. The flag is shared, so it holds the most recent call's value. A page whose
 * orientation matches the game's is shown as a dialog. Otherwise this fragment locks the page's
 * orientation and restores the game's in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.JsBridge;

public class HtmlOrientation extends HtmlFullScreenFragment {
    private static boolean landscape;

    // Open url with extra params: 'param=landscape'. It can work on half screen and fullscreen.
    public static void openWithLandscapeFlag(Activity activity,
                                             CharSequence title,
                                             String url,
                                             String param) {
        // The page is landscape when the url contains '&param=landscape'.
        landscape = url.contains(landscapeQuery(param));
        // Remove 'param=landscape'
        url = url.replace(landscapeQuery(param), "");

        // The cast throws ClassCastException if title is a CharSequence that is not a String.
        openPage(activity, (String) title, url);
    }

    public static void openWithOrientation(Activity activity,
                                           String title,
                                           String url,
                                           String orientation) {
        // "follow_game" takes the game's orientation, "horizontal" means landscape, and any other
        // value, including null, means portrait.
        landscape = "follow_game".equals(orientation)
                ? !OperateCenter.getInstance().getConfig().isPortrait()
                : "horizontal".equals(orientation);

        openPage(activity, title, url);
    }

    private static void openPage(Activity activity, String title, String url) {
        boolean portraitGame = OperateCenter.getInstance().getConfig().isPortrait();
        // Page orientation matches the game's. Show by a dialog.
        if ((portraitGame && !landscape) || (!portraitGame && landscape)) {
            // The dialog path never reaches initViews, so the landscape flag is only read here for
            // the choice.
            new HtmlFullScreenDialog(activity, url,
                    new AbsDialog.DialogBuilder().setTitle(title))
                    .show();
            return;
        }

        // Otherwise open fullscreen with the page's orientation.
        // Show by a fragment.
        HtmlFragment.newBuilder()
                .setTargetClass(HtmlOrientation.class)
                .setEntryUrl(url)
                .setTitle(title)
                .start(activity, OperateActivity.class);
    }

    /**
     * For example, param "orient" gives "&orient=landscape". The leading "&" means a flag written
     * straight after "?" is neither detected nor removed.
     */
    private static String landscapeQuery(String param) {
        return "&" + param + "=landscape";
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Locks the page to the orientation chosen when it was opened.
        setOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (getActivity() != null) {
            IndexDialogHelper.setupWindow(getActivity().getWindow());
        }
    }

    @Override
    protected JsBridge[] getJsBridges() {
        JsBridge jsBridge = new JsBridge() {
            @Override
            public boolean handle(WebView webView, String url) {
                return false;
            }

            @Override
            public boolean accept(String url) {
                // Only URLs with this custom scheme prefix are accepted by this bridge.
                return url.startsWith("m4399://");
            }
        };
        return new JsBridge[]{jsBridge};
    }

    @Override
    public void onDestroy() {
        // Restore the game's orientation.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // The game's orientation is set back before the base class tears down.
        super.onDestroy();
    }
}
