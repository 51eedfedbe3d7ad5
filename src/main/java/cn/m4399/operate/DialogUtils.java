package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Ready-made dialogs: a message, and the prompt to download or upgrade the game box.
 */
public final class DialogUtils {

    /**
     * The same package that GameBoxRouter targets.
     */
    private static final String GAME_BOX = "com.m4399.gamecenter";

    /**
     * Holds no activity and no state, so one instance serves every dialog.
     */
    private static final DialogInterface.OnClickListener DISMISS = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private DialogUtils() {
    }

    /**
     * Show a message with one button that closes it.
     */
    public static void showMessage(Activity activity, int messageRes) {
        new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setPositiveButton(ResourceHelper.getString("m4399_ope_component_dialog_ok"), DISMISS),
                ResourceHelper.getString(messageRes)).show();
    }

    /**
     * Ask the player to download the game box, or to upgrade it; yes starts its download.
     *
     * @param isUpdate Whether the box is installed but too old.
     */
    public static void showGameBoxDialog(final Activity activity, String message, boolean isUpdate) {
        new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setNegativeButton(ResourceHelper.getString("m4399_ope_component_dialog_cancel"), DISMISS)
                .setPositiveButton(ResourceHelper.getString(isUpdate
                        ? "m4399_ope_component_game_box_upgrade" : "m4399_ope_component_game_box_download"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before any download check, so it goes away
                                // even when no download starts.
                                dialog.dismiss();
                                // The download starts only when checkDownload allows it; otherwise
                                // yes just closes the dialog.
                                if (Activities.checkDownload(activity)) {
                                    // The package is passed so that Downloader.query checks
                                    // whether the box is installed before looking for a recorded
                                    // download.
                                    new Downloader().download(AppConfigs.get().config().gameBox.downloadUrl, GAME_BOX);
                                }
                            }
                        }),
                message).show();
    }

    /** Same as {@link #showGameBoxDialog(Activity, String, boolean)}. */
    public static void show(Activity activity, String message, boolean isUpdate) {
        showGameBoxDialog(activity, message, isUpdate);
    }
}
