package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.flavor.pad.CheckFragment;
import cn.m4399.operate.flavor.pad.PadActions;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.share.ShareLauncher;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Map;

/**
 * Carries out the jobs of {@link OperateCenter} and {@link OperateAction}.
 */
final class OperateDispatcher {

    private static final String BIND_PHONE_URL = "https://m.api.example/openapiv2/bind-phone.html";

    private OperateDispatcher() {
    }

    private static UnsupportedOperationException pending(String job, int issue) {
        return new UnsupportedOperationException(job + ": issue " + issue);
    }

    /**
     * Apply the page configuration, fetch the game's config and restore the stored user; the
     * listener hears whether the SDK is ready, with the restored user.
     */
    static void init(final Activity activity, OperateConfig config, final OperateCenter.OnInitGlobalListener listener) {
        if (config == null) {
            Logger.warn("init without config, call setConfig first");
            listener.onInitFinished(false, null);
            return;
        }
        AppConfig.apply(new AppConfig.PageLaunchBuilder(activity)
                .gameKey(config.getGameKey())
                .sdkVersion(AppConfigs.SDK_VERSION)
                .sdkName(ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_init_prompt_sdk_name")))
                .sdkBuild(AppConfigs.sdkBuild())
                .buildType("release")
                .module("operate")
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .enterAnim(ResourceHelper.animId("m4399_ope_support_slide_in_right"))
                .exitAnim(ResourceHelper.animId("m4399_ope_support_slide_out_left"))
                .popEnterAnim(ResourceHelper.animId("m4399_ope_support_slide_in_left"))
                .popExitAnim(ResourceHelper.animId("m4399_ope_support_slide_out_right"))
                .animStyle(ResourceHelper.styleId("m4399.Anim.Slide"))
                .compatNotch(config.compatNotch())
                .enabled(true));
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
                        configs.setInited();
                        listener.onInitFinished(true, getCurrentAccount());
                    }
                };
                AbsActivity.builder(activity, OperateActivity.class).setEntryFragment(CheckFragment.class).start();
            }
        });
    }

    static boolean isLogin() {
        return AppConfigs.get().currentUser().isValid();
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
        AccountManager.login(activity, loginCallback(listener, false));
    }

    /**
     * Log another player in; the init listener hears the switch too. A game that only lets the
     * game box switch shows why instead, while the box is off.
     */
    static void switchAccount(Activity activity, OperateCenter.OnLoginFinishedListener listener) {
        if (!AppConfigs.get().isInited()) {
            listener.onLoginFinished(false, AlResult.NOT_INITED, null);
        } else if (AppConfigs.get().config().account.restrictSwitch && !Activities.isGameBoxEnabled()) {
            DialogUtils.showMessage(activity, ResourceHelper.stringId("m4399_ope_index_switch_account_msg"));
        } else {
            AccountManager.switchAccount(activity, 0, loginCallback(listener, true));
        }
    }

    private static ResultCallback<UserModel> loginCallback(final OperateCenter.OnLoginFinishedListener listener,
                                                           final boolean switching) {
        return new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (!result.success()) {
                    listener.onLoginFinished(false, result.code(), null);
                    return;
                }
                User user = result.data().toUser();
                listener.onLoginFinished(true, AlResult.SUCCESS, user);
                OperateCenter.OnInitGlobalListener initListener = OperateCenter.getInstance().getOnInitGlobalListener();
                if (switching && initListener != null) {
                    initListener.onSwitchUserAccountFinished(true, user);
                }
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
        AppConfigs.get().setResultListener(listener);
        HtmlFragment.newBuilder().setTargetClass(BindPhoneFragment.class)
                .setEntryUrl(Uri.parse(BIND_PHONE_URL).buildUpon()
                        .appendQueryParameter("state", AppConfigs.get().currentUser().state)
                        .build().toString())
                .start(activity, OperateActivity.class);
    }

    static void recharge(Activity activity, Map<String, String> params, OperateCenter.OnRechargeFinishedListener listener) {
        throw pending("recharge", 11);
    }

    static void showCoupon(Activity activity) {
        throw pending("showCoupon", 13);
    }

    static void showGameCommentArea(Activity activity) {
        throw pending("showGameCommentArea", 13);
    }

    static void showGameDetail(Activity activity) {
        throw pending("showGameDetail", 13);
    }

    static void showGameForum(Activity activity) {
        throw pending("showGameForum", 13);
    }

    static void showGameForumDetail(Activity activity, int type) {
        throw pending("showGameForumDetail", 13);
    }

    static void showGift(Activity activity) {
        throw pending("showGift", 13);
    }

    static void startGameBox(Activity activity) {
        throw pending("startGameBox", 13);
    }

    static void reportViolation(Activity activity, Map<String, String> info) {
        throw pending("reportViolation", 14);
    }

    static void share(Activity activity) {
        ShareLauncher.show(activity);
    }

    static void comment(Activity activity) {
        throw pending("comment", 16);
    }

    static void showActivityDetail(Activity activity, int type, String activityId) {
        throw pending("showActivityDetail", 18);
    }

    static void shouldQuitGame(Activity activity, OperateCenter.OnQuitGameListener listener) {
        throw pending("shouldQuitGame", 18);
    }

    static void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> listener) {
        throw pending("doCheck", 18);
    }

    static void doDownload(UpgradeInfo info, UpgradeProgress<Void> listener) {
        throw pending("doDownload", 18);
    }

    static void doInstall(UpgradeInfo info, UpgradeProgress<Void> listener) {
        throw pending("doInstall", 18);
    }

    static int perform(String action, Intent data) {
        throw pending("perform", 18);
    }

    static void support(String action, OpeResultListener listener) {
        throw pending("support", 18);
    }
}
