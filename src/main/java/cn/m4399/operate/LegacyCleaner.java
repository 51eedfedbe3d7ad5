package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.extension.index.IndexDialogHelper;

/**
 * System-bar handling for the SDK's pages: full-screen pages hide the bars, pages that need
 * the normal system UI clear what a full-screen page left.
 */
public final class LegacyCleaner {

    private LegacyCleaner() {
    }

    /**
     * Show the system bars again and drop the full-screen flag, for a page that needs the normal
     * system UI (a login form, a portrait page).
     */
    public static void clean(Activity activity) {
        if (activity != null) {
            // Both steps are needed. Clearing the flag alone leaves the bars hidden by the system
            // UI flags, and resetting the flags alone keeps the window full-screen.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Hide the system bars again once the window has laid out, as a change of orientation
     * brings them back.
     */
    public static void refreshSystemUi(final Activity activity) {
        if (activity != null) {
            // Posting waits until the decor view has laid out. Hiding at once would be undone when
            // the new orientation brings the bars back.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    hideSystemUi(activity);
                }
            });
        }
    }

    /**
     * Hide the status and navigation bars of the activity's window.
     */
    public static void hideSystemUi(Activity activity) {
        if (activity != null) {
            IndexDialogHelper.hideSystemBars(activity.getWindow());
        }
    }

    /**
     * Hide the status and navigation bars of the dialog's window.
     */
    public static void hideSystemUi(Dialog dialog) {
        IndexDialogHelper.hideSystemBars(dialog.getWindow());
    }
}
