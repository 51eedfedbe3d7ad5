package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Opens a link tapped in a page's text: an http(s) address in the SDK's full-screen web page,
 * anything else as a route of the game box.
 */
public final class LinkRouter {

    private LinkRouter() {
    }

    /**
     * Open the link over the page's activity; nothing opens once the page has left it.
     *
     * @param context The app's context.
     * @param page    The page the link was tapped in.
     * @param url     An http(s) address, or a game box route such as {@code gamedetail/activity}.
     */
    public static void open(Context context, Fragment page, String url) {
        // A tap can arrive after the page has left its activity, so the activity is checked before
        // anything opens.
        Activity activity = page.getActivity();
        if (TextUtils.isEmpty(url) || !Activities.isAlive(activity)) {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HtmlFragment.newBuilder().setTargetClass(HtmlFullScreenFragment.class).setEntryUrl(url)
                    .start(activity, OperateActivity.class);
        } else {
            new GameBoxRouter().route(url).navigate(activity);
        }
    }
}
