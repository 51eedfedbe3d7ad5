package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.extension.index.IndexLauncher;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.UrlParams;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.flavor.pad.CheckFragment;
import cn.m4399.operate.flavor.pad.PadActions;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.share.ShareLauncher;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Carries out the jobs of {@link OperateCenter} and {@link OperateAction}.
 */
final class OperateDispatcher {

    private static final String BIND_PHONE_URL = "https://m.api.example/openapiv2/bind-phone.html";
    private static final String ACTIVITY_URL = "https://m.api.example/openapiv2/activity-detail.html";
    private static final String REPORT_VIOLATION_URL = "https://m.api.example/openapiv2/report-violation.html";

    private OperateDispatcher() {
    }

    /**
     * Apply the page configuration, fetch the game's config and restore the stored user; the
     * listener hears whether the SDK is ready, with the restored user.
     */
    static void init(final Activity activity, OperateConfig config, final OperateCenter.OnInitGlobalListener listener) {
        // A missing config applies nothing and sets no logging. The listener must be non-null and
        // hears false with no user.
        if (config == null) {
            Logger.warn("init without config, call setConfig first");
            listener.onInitFinished(false, null);
            return;
        }
        // Pages and logging are set before the load, so the load runs under this config.
        AppConfigs.applyPages(activity, config);
        Logger.setEnabled(config.isDebugEnabled());
        final AppConfigs configs = AppConfigs.get();
        configs.load(activity, config.getGameKey(), new ResultCallback<ServerConfig>() {
            @Override
            public void onResult(AlResult<ServerConfig> result) {
                if (!result.success()) {
                    Logger.warn("init failed: " + result);
                    listener.onInitFinished(false, null);
                    return;
                }
                // The purchase check must pass before the SDK counts as inited.
                PadActions.resultCallback = new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> checked) {
                        // Marking inited first matters because getCurrentAccount checks isInited;
                        // in the other order the listener would always get null.
                        configs.setInited();
                        listener.onInitFinished(true, getCurrentAccount());
                    }
                };
                AbsActivity.builder(activity, OperateActivity.class).setEntryFragment(CheckFragment.class).start();
            }
        });
    }

    /**
     * Whether a player is logged in; nobody is until init has passed the purchase check.
     */
    static boolean isLogin() {
        // Checks isInited first, so before init this is false whatever user is stored.
        return AppConfigs.get().isInited() && AppConfigs.get().currentUser().isValid();
    }

    /**
     * The logged-in player, or null.
     */
    static User getCurrentAccount() {
        return isLogin() ? AppConfigs.get().currentUser().toUser() : null;
    }

    /**
     * Clear and store the user, tell the observers and the game.
     */
    static void logout() {
        AccountManager.logout();
    }

    /**
     * Log a player in; the listener hears the user or the failure's code.
     */
    static void login(Activity activity, OperateCenter.OnLoginFinishedListener listener) {
        if (!AppConfigs.get().isInited()) {
            listener.onLoginFinished(false, AlResult.NOT_INITED, null);
            return;
        }
        // Before init the listener hears NOT_INITED and no login starts.
        AccountManager.login(activity, loginCallback(listener));
    }

    /**
     * Log another player in; the init listener hears the switch too (from
     * {@link AccountManager#switchAccount}). A game that only lets the
     * game box switch shows why instead, while the box is off.
     */
    static void switchAccount(Activity activity, OperateCenter.OnLoginFinishedListener listener) {
        if (!AppConfigs.get().isInited()) {
            listener.onLoginFinished(false, AlResult.NOT_INITED, null);
        } else if (AppConfigs.get().config().account.restrictSwitch && !Activities.isGameBoxEnabled()) {
            DialogUtils.showMessage(activity, ResourceHelper.stringId("m4399_ope_index_switch_account_msg"));
        } else {
            AccountManager.switchAccount(activity, 0, loginCallback(listener));
        }
    }

    private static ResultCallback<UserModel> loginCallback(final OperateCenter.OnLoginFinishedListener listener) {
        return new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // A failure passes the login's own code and a null user.
                if (!result.success()) {
                    listener.onLoginFinished(false, result.code(), null);
                    return;
                }
                listener.onLoginFinished(true, AlResult.SUCCESS, result.data().toUser());
            }
        };
    }

    /**
     * Reload the user and tell whether a phone is bound: 0 when it is, 1 when not, or the
     * failure's code and message.
     */
    static void checkBindPhoneState(final OpeResultListener listener) {
        AppConfigs.get().reloadUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                } else if (result.data().phoneBound > 0) {
                    listener.onResult(0, ResourceHelper.getString("m4399_ope_bind_phone_bound"));
                } else {
                    listener.onResult(1, ResourceHelper.getString("m4399_ope_bind_phone_unbound"));
                }
            }
        });
    }

    /**
     * Open the bind-phone page for the current user; the listener hears 0 when the phone is
     * bound, 1 when the player backs out, or the page's own code.
     */
    static void bindPhone(Activity activity, OpeResultListener listener) {
        // This replaces any earlier listener; the page reports through the one stored here.
        AppConfigs.get().setResultListener(listener);
        // Uri.Builder encodes the current user's state as the query value.
        HtmlFragment.newBuilder().setTargetClass(BindPhoneFragment.class)
                .setEntryUrl(Uri.parse(BIND_PHONE_URL).buildUpon()
                        .appendQueryParameter("state", AppConfigs.get().currentUser().state)
                        .build().toString())
                .start(activity, OperateActivity.class);
    }

    /**
     * Recharge with an order built from the map's entries: money, mark, commodity, passthrough
     * and supportExcess ("true" or "1"); a map without a whole-number money is refused (8).
     */
    static void recharge(Activity activity, Map<String, String> params, OperateCenter.OnRechargeFinishedListener listener) {
        Order order;
        try {
            // Integer.parseInt throws NumberFormatException for a missing key (null) too. So "",
            // "12.5" or no money are all refused, while "-5" parses.
            order = new Order(Integer.parseInt(params.get("money")), params.get("mark"));
        } catch (NumberFormatException e) {
            listener.onRechargeFinished(false, AlResult.CONFIG_MISS, ResourceHelper.getString("m4399_pay_error_order"));
            return;
        }
        // A key present with a null value still calls the setter, with null.
        if (params.containsKey("commodity")) {
            order.commodity(params.get("commodity"));
        }
        if (params.containsKey("passthrough")) {
            order.passthrough(params.get("passthrough"));
        }
        if (params.containsKey("supportExcess")) {
            String excess = params.get("supportExcess");
            // "TRUE" and "true" are read as yes, and so is "1". "yes" or "01" read as no.
            order.supportExcess("true".equalsIgnoreCase(excess) || "1".equals(excess));
        }
        RechargeManager.instance().recharge(activity, order, listener);
    }

    /**
     * The coupon page, in the user center's dialog.
     */
    static void showCoupon(Activity activity) {
        new UserCenterDialog(activity, AppConfigs.get().config().coupon.url, "", false).show();
    }

    private static int gameId() {
        try {
            // A missing or non-numeric game id gives 0.
            return Integer.parseInt(AppConfigs.get().options().gameInfo.gameId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The comments on the game's page in the game box.
     */
    static void showGameCommentArea(Activity activity) {
        new GameBoxRouter().gameDetail(gameId()).tab(3).navigate(activity);
    }

    /**
     * The game's page in the game box.
     */
    static void showGameDetail(Activity activity) {
        new GameBoxRouter().gameDetail(gameId()).navigate(activity);
    }

    /**
     * The game's forum in the game box.
     */
    static void showGameForum(Activity activity) {
        new GameBoxRouter().circle().navigate(activity);
    }

    /**
     * A thread of the game's forum in the game box.
     *
     * @param threadId The thread's id.
     */
    static void showGameForumDetail(Activity activity, int threadId) {
        new GameBoxRouter().circleThread(threadId, AppConfigs.get().config().circle.id, "extra_game")
                .navigate(activity);
    }

    /**
     * The game's gifts in the game box.
     */
    static void showGift(Activity activity) {
        new GameBoxRouter().gift("").navigate(activity);
    }

    /**
     * Open the game box, or offer its download (its upgrade when it cannot be opened).
     */
    static void startGameBox(Activity activity) {
        // This is null when the box is absent or cannot be launched. The installed flag then picks
        // an upgrade offer over a download offer.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            boolean installed = Activities.isGameBoxInstalled();
            DialogUtils.showGameBoxDialog(activity, ResourceHelper.getString(installed
                    ? "m4399_ope_game_box_update" : "m4399_ope_game_box_down_msg_ask"), installed);
        }
    }

    /**
     * Open the report page with the player's report details, which the page reads through its
     * bridge.
     */
    static void reportViolation(Activity activity, Map<String, String> info) {
        new ReportViolationDialog(activity, info, ResourceHelper.getString("m4399_ope_report_violation_title"),
                UrlParams.append(REPORT_VIOLATION_URL, "sdk_version=" + AppConfigs.sdkVersion())).show();
    }

    static void share(Activity activity) {
        ShareLauncher.show(activity);
    }

    /**
     * Prompt the player to comment on the game in the game box, as the server's prompt for the
     * game says and unless today's limits say no.
     */
    static void comment(Activity activity) {
        AppConfigs.get().commentProvider.show(activity);
    }

    /**
     * Open the page of the game's activity {@code activityId} of {@code type}, in the game's
     * orientation.
     */
    static void showActivityDetail(Activity activity, int type, String activityId) {
        HtmlOrientation.openWithOrientation(activity, ResourceHelper.getString("m4399_ope_activity_detail_title"),
                Uri.parse(ACTIVITY_URL).buildUpon()
                        .appendQueryParameter("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                        .appendQueryParameter("type", String.valueOf(type))
                        .appendQueryParameter("id", activityId).build().toString(), "follow_game");
    }

    /**
     * Ask the player whether to quit; the listener hears the answer.
     */
    static void shouldQuitGame(Activity activity, final OperateCenter.OnQuitGameListener listener) {
        new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setTitle(ResourceHelper.getString("m4399_ope_quit_title"))
                .setNegativeButton(ResourceHelper.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the listener runs, so it is gone even if
                        // the listener finishes the activity.
                        dialog.dismiss();
                        listener.onQuitGame(false);
                    }
                })
                .setPositiveButton(ResourceHelper.stringId("m4399_ope_quit_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onQuitGame(true);
                    }
                }), ResourceHelper.getString("m4399_ope_quit_message")).show();
    }

    static void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> listener) {
        Upgrader.check(activity, listener);
    }

    static void doDownload(UpgradeInfo info, UpgradeProgress<Void> listener) {
        Upgrader.download(info, listener);
    }

    static void doInstall(UpgradeInfo info, UpgradeProgress<Void> listener) {
        Upgrader.install(info, listener);
    }

    /**
     * The actions {@link #perform} starts, named in {@link OperateAction}.
     */
    private static final List<String> ACTIONS = Arrays.asList(OperateAction.USER_CENTER,
            OperateAction.CUSTOMER_SERVICE);

    /**
     * Start the action over the activity in front: 0 when started, 6 before init, 3 for an
     * action this SDK does not know.
     */
    static int perform(String action, Intent data) {
        // Returns before reading currentActivity, so no action starts before init.
        if (!AppConfigs.get().isInited()) {
            return AlResult.NOT_INITED;
        }
        Activity activity = AppConfigs.get().currentActivity();
        if (OperateAction.USER_CENTER.equals(action)) {
            IndexLauncher.launch(activity);
            return AlResult.SUCCESS;
        }
        if (OperateAction.CUSTOMER_SERVICE.equals(action)) {
            FeedbackFragment.show(activity, false);
            return AlResult.SUCCESS;
        }
        // Any other name, null included, starts nothing.
        return AlResult.FAILED;
    }

    /**
     * Whether this SDK knows the action: 0, or 3 with the reason.
     */
    static void support(String action, OpeResultListener listener) {
        if (ACTIONS.contains(action)) {
            listener.onResult(AlResult.SUCCESS, "supported");
        } else {
            listener.onResult(AlResult.FAILED, "unsupported action: " + action);
        }
    }
}
