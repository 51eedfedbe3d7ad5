package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;

/**
 * Window set-up of the user center's dialogs and the SDK's full-screen pages: system bars,
 * cut-out, the back-to-game receiver, the panel and the loading spinner.
 */
public final class IndexDialogHelper {

    /** Asks the index (floating ball) to reload its account row. */
    static final String ACTION_REFRESH_ACCOUNT = "cn.m4399.operate.action.INDEX_REFRESH_ACCOUNT";
    /** Asks the index (floating ball) to reload its menu. */
    static final String ACTION_REFRESH_MENU = "cn.m4399.operate.action.INDEX_REFRESH_MENU";

    private IndexDialogHelper() {
    }

    /**
     * The size of the system navigation bar: its width on the right ("right") or its height at
     * the bottom ("height"), in pixels.
     */
    public static int windowDimension(Window window, String which) {
        // The framework's navigation bar dimens are looked up by name.
        Resources res = window.getContext().getResources();
        // Any value other than "right" reads the height.
        int id = res.getIdentifier("right".equals(which) ? "navigation_bar_width" : "navigation_bar_height",
                "dimen", "android");
        // An id of 0 means the device lacks the resource, so the size is 0.
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    private static void send(Activity activity, String action) {
        if (activity != null) {
            // Kept inside this app by setPackage. A null activity sends nothing.
            activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
        }
    }

    /**
     * Ask the index to reload its account row, see {@link #ACTION_REFRESH_ACCOUNT}.
     */
    public static void refreshAccount(Activity activity) {
        send(activity, ACTION_REFRESH_ACCOUNT);
    }

    /**
     * Ask the index to reload its menu, see {@link #ACTION_REFRESH_MENU}.
     */
    public static void refreshMenu(Activity activity) {
        send(activity, ACTION_REFRESH_MENU);
    }

    /**
     * Show or hide the dialog's panel, the view {@code m4399_ope_id_uc_panel}.
     *
     * @param visibility View.VISIBLE, INVISIBLE or GONE.
     */
    public static void setPanelVisibility(Dialog dialog, int visibility) {
        // A layout without the panel is left as it is.
        View panel = dialog.findViewById(ResourceHelper.id("m4399_ope_id_uc_panel"));
        if (panel != null) {
            panel.setVisibility(visibility);
        }
    }

    /**
     * Dismiss the dialog on the back-to-game broadcast.
     *
     * @param tag Names the dialog in the log.
     * @return The receiver to unregister, or null without an activity.
     */
    public static BroadcastReceiver registerReceiver(Activity activity, final Dialog dialog, final String tag) {
        if (activity == null) {
            return null;
        }
        // The caller keeps the returned receiver and must unregister it when the dialog goes.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("back to game, dismiss " + tag);
                dialog.dismiss();
            }
        };
        // Not exported to other apps from API 33, through BackGameHelper.
        BackGameHelper.register(activity, receiver);
        return receiver;
    }

    /** Same as {@link #registerReceiver(Activity, Dialog, String)}. */
    public static BroadcastReceiver register(Activity activity, Dialog dialog, String tag) {
        return registerReceiver(activity, dialog, tag);
    }

    /**
     * Unregister a receiver; null or an already unregistered receiver is ignored.
     */
    public static void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {
            // Unregistering a receiver twice throws IllegalArgumentException, which is logged and
            // ignored.
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.logException(e);
            }
        }
    }

    /** Same as {@link #unregisterReceiver(Activity, BroadcastReceiver)}. */
    public static void unregister(Activity activity, BroadcastReceiver receiver) {
        unregisterReceiver(activity, receiver);
    }

    /**
     * Set the window up like the game's: the status and navigation bars hidden, back only for a
     * swipe. The support layer's notch handling (AppConfig's adjustWindow) applies on its own.
     */
    public static void hideSystemBars(Window window) {
        // FLAG_FULLSCREEN hides the status bar for this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The LAYOUT flags keep the content from jumping when the bars hide. IMMERSIVE_STICKY
        // shows the bars only for a while after a swipe.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Same as {@link #hideSystemBars(Window)}. */
    public static void setupWindow(Window window) {
        hideSystemBars(window);
    }

    /** Same as {@link #hideSystemBars(Window)}. */
    public static void setupDialogWindow(Window window) {
        hideSystemBars(window);
    }

    /** Same as {@link #hideSystemBars(Window)}. */
    public static void adjustWindow(Window window) {
        hideSystemBars(window);
    }

    /** Same as {@link #hideSystemBars(Window)}. */
    public static void applyWindowStyle(Window window) {
        hideSystemBars(window);
    }

    /**
     * Hide the bars again once the dialog shows, as showing it may bring them back.
     */
    public static void afterShow(Dialog dialog) {
        hideSystemBars(dialog.getWindow());
    }

    /**
     * @param cancelOnTouchOutside Whether a tap outside the dialog closes it.
     * @param keepAlive            Keep the screen on while the dialog shows (a live page).
     */
    public static void configure(Dialog dialog, boolean cancelOnTouchOutside, boolean keepAlive) {
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        if (keepAlive) {
            // FLAG_KEEP_SCREEN_ON holds only while this window is visible.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Show the dialog's spinner ({@code m4399_id_iv_cpb}) while the page loads.
     *
     * @param progress The page's load progress, 0 to 100.
     */
    public static void onProgress(Dialog dialog, int progress) {
        View spinner = dialog.findViewById(ResourceHelper.id("m4399_id_iv_cpb"));
        if (spinner != null) {
            // Any progress below 100 shows the spinner; 100 or more hides it.
            spinner.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }
}
