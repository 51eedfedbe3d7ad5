package cn.m4399.operate.extension.index;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;

import java.lang.ref.WeakReference;

/**
 * Opens the index, the user center's dialog, at the user-center page of the init config. The
 * dialog is kept while its game activity lives, so opening it again shows the page as it was.
 */
public final class IndexLauncher {

    /**
     * The reference is weak, so the launcher alone never keeps a dialog, or the activity that owns
     * it, from being collected.
     */
    private static WeakReference<UserCenterDialog> index = new WeakReference<>(null);

    private IndexLauncher() {
    }

    /**
     * Show the index over the game activity; from an SDK page (OperateActivity) going back, show
     * the one kept over the game under it.
     */
    public static void launch(Activity activity) {
        UserCenterDialog dialog = index.get();
        // The kept dialog is reused only while its owner activity is alive and the caller is that
        // owner or an SDK page over it. Otherwise a new dialog is made for the caller.
        boolean kept = dialog != null && Activities.isAlive(dialog.getOwnerActivity())
                && (dialog.getOwnerActivity() == activity || activity instanceof OperateActivity);
        if (!kept) {
            String url = AppConfigs.get().config().userCenter.url;
            // The first argument is the address the dialog loads; the second is the page the
            // index opens in the corner form (UserCenterJsInterface.showUserCenter).
            dialog = new UserCenterDialog(activity, url, url, false);
            index = new WeakReference<>(dialog);
        }
        // A dialog that is already showing is left as it is, not shown twice.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
