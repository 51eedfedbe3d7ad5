package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.Downloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

/**
 * The purchase check's calls into the game box: it asks the box whether the player bought the
 * game, and sends the player to the box to log in or buy it, or to its download.
 */
public final class PadActions {

    /**
     * Every intent here is pinned to this package with setPackage, so no other app can answer it.
     */
    static final String GAME_BOX = "com.m4399.gamecenter";
    static final String ACTION_CHECK = "com.m4399.gamecenter.action.PAD_PURCHASE_CHECK";
    static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";

    /**
     * Told when the check passed.
     */
    public static ResultCallback<Void> resultCallback;

    private PadActions() {
    }

    /**
     * Ask the game box for the purchase state; it answers to the page's onActivityResult with
     * request code 2 and the extras {@code result}, {@code report_url} and {@code uid}.
     */
    static void startCheck(CheckFragment fragment) {
        // getActivity() must be non-null, so the fragment has to be attached when the check
        // starts.
        Intent intent = new Intent(ACTION_CHECK).setPackage(GAME_BOX)
                .putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .putExtra("package", fragment.getActivity().getPackageName());
        try {
            fragment.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
            // Without the game box, the page hears a cancel with null data through the same path
            // as the box's answer.
            fragment.onActivityResult(2, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Download the game box, which is missing or too old.
     */
    static void openGameBox(Context context) {
        new Downloader().download(AppConfigs.get().config().gameBox.downloadUrl, GAME_BOX);
    }

    /**
     * Send the player to the game box to log in.
     */
    static void login(Context context) {
        route(context, "user/login");
    }

    /**
     * Send the player to the game's page in the game box to buy it.
     */
    static void purchase(Context context) {
        route(context, "gamedetail/activity");
    }

    /**
     * The page names are paths in the game box's router. The game id comes from the init config
     * and is empty until the config has loaded.
     */
    private static void route(Context context, String page) {
        Intent intent = new Intent(ACTION_ROUTER).setPackage(GAME_BOX)
                .putExtra("routerUrl", page)
                .putExtra("game_id", AppConfigs.get().options().gameInfo.gameId);
        // Starting from a context that is not an activity needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When nothing answers the router action, because the box is missing or too old, the box
        // is downloaded instead.
        if (Activities.canHandle(intent)) {
            context.startActivity(intent);
        } else {
            openGameBox(context);
        }
    }
}
