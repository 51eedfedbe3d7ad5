package cn.m4399.operate.account;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.LoginModel;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Checks on an applied login, and the real-name follow-up after it.
 */
public final class AccountUtil {

    /** {@code idcard_state} of a player with no verified real name. */
    static final int ID_CARD_NONE = 0;
    /** {@code validateState} of a player the server asks to verify again. */
    static final int VALIDATE_REQUIRED = 1;

    private AccountUtil() {
    }

    /** Whether applying the login failed. */
    public static boolean hasError(AlResult<LoginModel> result) {
        return !result.success() || result.data() == null;
    }

    /**
     * Whether the user still has to pass real-name verification: the game uses verification and
     * the user has no verified real name, or the server asks them to verify again.
     */
    public static boolean needsFollowUp(AlResult<LoginModel> result) {
        // There is no follow-up when the login failed or the game does not use verification.
        if (hasError(result) || !AppConfigs.get().config().verification.supported) {
            return false;
        }
        UserModel user = result.data().user;
        // Either condition alone is enough: no verified real name, or the server asking to verify
        // again.
        return user.idCardState == ID_CARD_NONE || user.validateState == VALIDATE_REQUIRED;
    }

    /**
     * Open the real-name page the server config gives, for the current user, over the activity
     * in front; when that one is closing (the login page), over the next one to come to the
     * front.
     */
    public static void followUp() {
        final Activity current = AppConfigs.get().currentActivity();
        final String url = AppConfigs.get().config().verification.url;
        // Here nothing opens; the real-name step is only logged as skipped.
        if (current == null || TextUtils.isEmpty(url)) {
            Logger.warn("real-name page not opened: no activity or no page url");
        } else if (Activities.isAlive(current)) {
            openRealName(current, url);
        } else {
            // The activity in front is re-read when the next one resumes, not the closing one kept
            // here.
            AppConfigs.get().onNextResume(new Runnable() {
                @Override
                public void run() {
                    openRealName(AppConfigs.get().currentActivity(), url);
                }
            });
        }
    }

    private static void openRealName(Activity activity, String url) {
        // The current user's state is appended as the "state" query parameter of the page URL.
        HtmlFragment.newBuilder().setTargetClass(ForeignFragment.class)
                .setEntryUrl(Uri.parse(url).buildUpon()
                        .appendQueryParameter("state", AppConfigs.get().currentUser().state).build().toString())
                .start(activity, OperateActivity.class);
    }
}
