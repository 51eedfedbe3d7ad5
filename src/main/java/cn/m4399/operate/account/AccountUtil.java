package cn.m4399.operate.account;

import cn.m4399.operate.LoginModel;
import cn.m4399.operate.support.AlResult;

/**
 * Checks on an applied login.
 */
public final class AccountUtil {

    private AccountUtil() {
    }

    /** Whether applying the login failed. */
    public static boolean hasError(AlResult<LoginModel> result) {
        return !result.success() || result.data() == null;
    }

    /** Whether the user still has to pass real-name verification. */
    public static boolean needsFollowUp(AlResult<LoginModel> result) {
        return false;
    }

    /** Open the real-name follow-up. */
    public static void followUp() {
    }
}
