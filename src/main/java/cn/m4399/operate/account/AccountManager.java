package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.LoginModel;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.account.onekey.main.OneKeyManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Logs players in and out and keeps the current user. A login opens the carrier's one-key screen
 * when the SIM offers it, else the game box's OAuth when the box takes it, else the web sign-in
 * page; the page's result comes back through
 * {@link LoginResultHub}.
 */
public class AccountManager {

    static final String LOGIN_URL = "https://m.api.example/openapiv2/oauth.html";
    static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    private static final AccountManager INSTANCE = new AccountManager();

    /** The instance that applies logins. */
    public static AccountManager get() {
        return INSTANCE;
    }

    /**
     * Log a player in; the callback hears the user, or the failure's code and message (18 when
     * the player backs out, 80200 when they leave the one-key screen). The carrier's one-key
     * screen comes first when the SIM's carrier offers it; its "other way" opens the web login.
     */
    public static void login(final Activity activity, ResultCallback<UserModel> callback) {
        // The consumer is registered before any screen opens, so the result of the one-key or web
        // page reaches this callback.
        LoginResultHub.get().register(new Consumer(activity, callback));
        // The web sign-in URL is built up front. It serves both the "other way" choice and the
        // last fallback.
        final String webLogin = Uri.parse(LOGIN_URL).buildUpon()
                .appendQueryParameter("client_id", AppConfigs.get().options().clientInfo.clientId)
                .appendQueryParameter("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .build().toString();
        OneKeyManager.getInstance().login(activity, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                // The intent is limited to the game box package, so only the box can answer it.
                Intent oauth = new Intent(ACTION_OAUTH).setPackage("com.m4399.gamecenter");
                // The order matters. "Other way" opens the web login, and any code but unavailable
                // is handed on as the result. Only when one-key is unavailable is the box tried,
                // and then the web page.
                if (result.code() == OneKeyManager.CODE_OTHER_WAY) {
                    openWebLogin(activity, webLogin);
                } else if (result.code() != OneKeyManager.CODE_UNAVAILABLE) {
                    // deliver() passes the result to the registered Consumer, success or failure
                    // alike.
                    LoginResultHub.get().deliver(result);
                } else if (Activities.canHandle(oauth)) {
                    AbsActivity.builder(activity, OperateActivity.class).setEntryFragment(GameBoxFragment.class)
                            .setString("LoginRelayFragment.KEY_ACTION_OAUTH", ACTION_OAUTH).start();
                } else {
                    openWebLogin(activity, webLogin);
                }
            }
        });
    }

    private static void openWebLogin(Activity activity, String url) {
        HtmlFragment.newBuilder().setTargetClass(LoginWebFragment.class).setEntryUrl(url)
                .start(activity, OperateActivity.class);
    }

    /**
     * Log another player in, from the page {@code entry} names; the game's init listener hears a
     * successful switch, with the new user.
     */
    public static void switchAccount(Activity activity, int entry, final ResultCallback<UserModel> callback) {
        new StatEvent().event("account.switch").code(entry).commit();
        login(activity, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // The caller hears first. The game's listener is told only of a successful switch.
                callback.onResult(result);
                OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
                if (result.success() && listener != null) {
                    listener.onSwitchUserAccountFinished(true, result.data().toUser());
                }
            }
        });
    }

    /**
     * Log the player out: clear and store the user, tell the observers and the game.
     */
    public static void logout() {
        // The user is cleared before the notice, so observers see the logged-out user.
        AppConfigs.get().currentUser().clear();
        AppConfigs.get().notifyUserChanged();
        OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
        if (listener != null) {
            listener.onUserAccountLogout(true);
        }
    }

    /**
     * The server ended the player's session: log out and say why, on the activity's UI thread.
     */
    public static void kickOut(Activity activity, final int code, final String toast) {
        // Calls that are already on the UI thread run at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new StatEvent().event("account.kick_out").code(code).message(toast).commit();
                logout();
                ToastUtil.show(toast);
            }
        });
    }

    /**
     * Set the game server the current user plays on, and store it.
     */
    public static void setServer(String server) {
        UserModel user = AppConfigs.get().currentUser();
        user.setServer(server);
        user.persist();
    }

    /**
     * Make {@code user} the current user and store it; observers hear of it through
     * {@link #notifyLoginSuccess()}.
     *
     * @param switching Whether the user replaces another player.
     * @param refresh   Whether it is the same player's data, reloaded.
     */
    public void login(UserModel user, boolean switching, boolean refresh, ResultCallback<LoginModel> callback) {
        // The user is stored before it becomes current, so a restart finds the same player. The
        // result always reports success.
        user.persist();
        AppConfigs.get().setCurrentUser(user);
        callback.onResult(new AlResult<>(AlResult.SUCCESS, true, "success", new LoginModel(user)));
    }

    /**
     * Tell the observers that a user logged in.
     */
    public void notifyLoginSuccess() {
        AppConfigs.get().notifyUserChanged();
    }

    /**
     * Applies the result a login page delivered.
     */
    private static class Consumer implements ResultCallback<OauthModel> {
        private final Activity activity;
        private final ResultCallback<UserModel> callback;

        Consumer(Activity activity, ResultCallback<UserModel> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(AlResult<OauthModel> result) {
            final OauthModel model = result.data();
            // A failure, or a success with no data, goes to the caller unchanged.
            if (!result.success() || model == null) {
                callback.onResult(new AlResult<UserModel>(result));
            } else if (model.needSync()) {
                confirmSync(model);
            } else if (model.code == 607 || model.code == 608) {
                // For codes 607 and 608 this consumer registers again, so the web page's result
                // comes back to the same callback. The main URL is used first, and the backup only
                // when the main one is empty.
                LoginResultHub.get().register(this);
                openWebLogin(activity, TextUtils.isEmpty(model.webMainUrl) ? model.webBackupUrl : model.webMainUrl);
            } else if (model.userValid()) {
                apply(model.userModel);
            } else {
                // The user is not valid, so the model's own code and message are passed on.
                callback.onResult(new AlResult<UserModel>(model.code, false, model.message));
            }
        }

        private void confirmSync(final OauthModel model) {
            OauthModel.SyncUiModel ui = model.syncUiModel;
            // The dialog goes over the activity in front while it is alive, else over the one the
            // login started from.
            Activity host = Activities.isAlive(AppConfigs.get().currentActivity())
                    ? AppConfigs.get().currentActivity() : activity;
            new ConfirmDialog(host, new AbsDialog.DialogBuilder()
                    .setTitle(ui.title)
                    .setNegativeButton(ResourceHelper.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling reports CANCELLED and applies no user.
                            callback.onResult(new AlResult<UserModel>(AlResult.CANCELLED, false,
                                    ResourceHelper.stringId("m4399_ope_account_login_user_cancelled")));
                        }
                    })
                    .setPositiveButton(ui.okButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            apply(model.userModel);
                        }
                    }), ui.content + "\n" + ui.account).show();
        }

        private void apply(final UserModel user) {
            // The user is stored and made current, then observers hear, then the caller, and the
            // real-name follow-up comes last.
            INSTANCE.login(user, false, false, new ResultCallback<LoginModel>() {
                @Override
                public void onResult(AlResult<LoginModel> result) {
                    INSTANCE.notifyLoginSuccess();
                    callback.onResult(new AlResult<>(result, user));
                    if (AccountUtil.needsFollowUp(result)) {
                        AccountUtil.followUp();
                    }
                }
            });
        }
    }
}
