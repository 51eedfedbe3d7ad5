package cn.m4399.operate.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Short toasts, and the safe start of the SDK's pages.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Show a string resource; 0 shows nothing.
     */
    public static void show(int res) {
        if (res != 0) {
            // A missing text comes back as "", which the other overload skips.
            show(ResourceHelper.getString(res));
        }
    }

    /**
     * Show a text; an empty one shows nothing.
     */
    public static void show(CharSequence text) {
        if (AppConfig.appContext() != null && text != null && text.length() > 0) {
            // The application context is used so the toast holds no activity.
            Toast.makeText(AppConfig.appContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start an activity from a page, with the configured launch animations; a missing target is
     * logged instead of thrown.
     */
    public static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            AppConfig.PageLaunchBuilder config = AppConfig.launchConfig();
            if (config != null) {
                // Must follow startActivity directly to apply to that transition.
                activity.overridePendingTransition(config.enterAnim, config.exitAnim);
            }
        } catch (ActivityNotFoundException e) {
            // Only a missing target is caught; other exceptions, such as SecurityException, reach
            // the caller.
            Logger.logException(e);
        }
    }
}
