package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.ResourceHelper;

/**
 * Builds the game box's ROUTER intent for one of its pages and sends the player there: the route
 * ({@code routerUrl}) and its extras, with the game and the player's credentials as every route
 * carries them. Without the box it offers the box's download, with a box that cannot take the
 * route its upgrade.
 */
public class GameBoxRouter {

    // The game box's route action.
    private static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    private static final String GAME_BOX = "com.m4399.gamecenter";
    private static final String KEY_TAB = "com.m4399.gamecenter.tab.current.item";

    /**
     * One intent per router: extras pile up across calls, and a second route call replaces
     * routerUrl while keeping every other extra.
     */
    private final Intent intent = new Intent(ACTION_ROUTER).setPackage(GAME_BOX);

    /**
     * Whether the installed game box takes the action.
     */
    public static boolean isActionSupported(String action) {
        // A fresh intent holding only the action, so this router's extras play no part.
        return Activities.canHandle(new Intent(action).setPackage(GAME_BOX));
    }

    /**
     * The box's page by its route, such as {@code gamedetail/activity}.
     */
    public GameBoxRouter route(String routerUrl) {
        intent.putExtra("routerUrl", routerUrl);
        return this;
    }

    /** The game's page in the box. */
    public GameBoxRouter website() {
        return route("gamedetail/activity");
    }

    /**
     * A game's page in the box.
     *
     * @param gameId The game's id in the box.
     */
    public GameBoxRouter gameDetail(int gameId) {
        // Once set here, navigate no longer puts in the current game's id.
        intent.putExtra("game_id", String.valueOf(gameId));
        return route("gamedetail/activity");
    }

    /**
     * The tab the page opens on, 3 for the comments of a game's page.
     */
    public GameBoxRouter tab(int tab) {
        intent.putExtra(KEY_TAB, tab);
        return this;
    }

    /**
     * The game's gifts.
     *
     * @param action The gift the page links to, or empty for the game's list.
     */
    public GameBoxRouter gift(String action) {
        // A null or empty action leaves any earlier "action" extra in place.
        if (!TextUtils.isEmpty(action)) {
            intent.putExtra("action", action);
        }
        return route("gift/activity");
    }

    /** The game's news. */
    public GameBoxRouter dynamic() {
        return route("gamedynamic/activity");
    }

    /** The game's questions and answers. */
    public GameBoxRouter qa() {
        return route("gameqa/activity");
    }

    /** The game's guides. */
    public GameBoxRouter strategy() {
        return route("gamestrategy/activity");
    }

    /** The game's forum. */
    public GameBoxRouter circle() {
        // The forum id comes from the app config rather than from the caller.
        intent.putExtra("quan_id", AppConfigs.get().config().circle.id);
        return route("gamehub/activity");
    }

    /**
     * A thread of a forum.
     *
     * @param threadId The thread.
     * @param circleId The forum.
     * @param from     Where the player comes from.
     */
    public GameBoxRouter circleThread(int threadId, String circleId, String from) {
        intent.putExtra("thread_id", threadId);
        intent.putExtra("quan_id", circleId);
        intent.putExtra("from", from);
        return route("gamehub/thread");
    }

    /** The player's membership page. */
    public GameBoxRouter vip() {
        return route("vip/activity");
    }

    /** The creators' page. */
    public GameBoxRouter creatorCenter() {
        return route("creator/activity");
    }

    /** A web page in the box. */
    public GameBoxRouter withUrl(String url) {
        intent.putExtra("url", url);
        return route("webview/activity");
    }

    /**
     * The user center's tool the web page shows.
     */
    public GameBoxRouter tool(int id, String title, String url) {
        // Sets no route; combine it with a call that does.
        intent.putExtra("tool_id", id);
        intent.putExtra("tool_title", title);
        intent.putExtra("tool_url", url);
        return this;
    }

    /** The page's title. */
    public GameBoxRouter title(CharSequence title) {
        intent.putExtra("title", title);
        return this;
    }

    /**
     * Start the route in the game box, or offer its download when it is missing and its upgrade
     * when it cannot take the route.
     */
    public void navigate(Activity activity) {
        // A dead activity gets nothing, not even a dialog.
        if (!Activities.isAlive(activity)) {
            return;
        }
        // Checked before canHandle, so a missing box gets the download prompt rather than the
        // upgrade prompt.
        if (!Activities.isGameBoxInstalled()) {
            DialogUtils.showGameBoxDialog(activity,
                    ResourceHelper.getString("m4399_ope_game_box_down_msg_ask"), false);
            return;
        }
        // The full intent, extras included, is resolved; an installed box with no matching
        // activity gets the upgrade prompt.
        if (!Activities.canHandle(intent)) {
            DialogUtils.showGameBoxDialog(activity, ResourceHelper.getString("m4399_ope_game_box_update"), true);
            return;
        }
        AppConfigs configs = AppConfigs.get();
        // Only when no game id was set; gameDetail's id is kept.
        if (!intent.hasExtra("game_id")) {
            intent.putExtra("game_id", configs.options().gameInfo.gameId);
        }
        // The credentials are read at navigation time and overwrite any from an earlier navigate
        // on the same router.
        intent.putExtra("uid", configs.currentUser().uid);
        intent.putExtra("client_id", configs.options().clientInfo.clientId);
        intent.putExtra("access_token", configs.currentUser().accessToken);
        intent.putExtra("device_id", configs.deviceId());
        activity.startActivity(intent);
    }

    /** Same as {@link #navigate(Activity)}. */
    public void launch(Activity activity) {
        // Same as navigate.
        navigate(activity);
    }
}
