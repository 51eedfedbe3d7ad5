package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;

/**
 * The corner pages (the user center's page beside the game): where they sit and the broadcast
 * that closes them.
 */
public final class CornerPages {

    /**
     * The close action is shared by close and closeFilter.
     */
    private static final String ACTION_CLOSE = "cn.m4399.operate.action.CLOSE_CORNER_PAGES";

    private CornerPages() {
    }

    /**
     * The filter of the broadcast that closes the corner pages.
     */
    public static IntentFilter closeFilter() {
        return new IntentFilter(ACTION_CLOSE);
    }

    /**
     * Close every corner page of this app.
     */
    public static void close(Activity activity) {
        activity.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(activity.getPackageName()));
    }

    /**
     * Lay out the page's content, the parent's first child: the whole screen when full screen,
     * else the lower three quarters in portrait or the right half in landscape, the rest of the
     * parent left for taps that close the page.
     */
    public static void setup(Activity activity, RelativeLayout parent, boolean fullScreen) {
        // With no activity or an empty parent, nothing is laid out.
        if (activity == null || parent.getChildCount() == 0) {
            return;
        }
        // Only the first child is sized; other children keep their params.
        View content = parent.getChildAt(0);
        // Taps on the content stay there; only the parent's free part closes the page.
        content.setClickable(true);
        // Sizes come from the display, not the parent.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams params;
        if (fullScreen) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (OperateCenter.getInstance().getConfig().isPortrait()) {
            // On a display 1920 px high the content is 1440 px. The top 480 px stay free for taps
            // that close the page.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    metrics.heightPixels * 3 / 4);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            // On a display 2400 px wide the content takes the right 1200 px.
            params = new RelativeLayout.LayoutParams(metrics.widthPixels / 2,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        content.setLayoutParams(params);
    }
}
