package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Checks on activities, installed apps, permissions and the network.
 */
public final class Activities {

    static final String GAME_BOX = "com.m4399.gamecenter";
    private static final String QQ = "com.tencent.mobileqq";
    private static final String WECHAT = "com.tencent.mm";

    private Activities() {
    }

    /**
     * Not null, not finishing and not destroyed.
     */
    public static boolean isAlive(Activity activity) {
        // isDestroyed exists only from JELLY_BEAN_MR1. Below that, only finishing is checked.
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    /**
     * A context that can show windows: an alive activity, or a wrapper around one.
     */
    public static boolean isValid(Context context) {
        // Activity is itself a ContextWrapper, so unwrapping stops there. An application context
        // ends unwrapped and gives false, as does null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && isAlive((Activity) context);
    }

    /**
     * Whether the app holds every one of the permissions.
     */
    public static boolean hasPermissions(String[] permissions) {
        Context context = AppConfig.appContext();
        // An empty array holds all of them, so it gives true.
        for (String permission : permissions) {
            // This also passes when the calling process holds the permission.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the package is installed.
     */
    public static boolean isInstalled(String pkg) {
        // A missing package throws NameNotFoundException. Any exception here means not installed.
        try {
            AppConfig.appContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isGameBoxInstalled() {
        return isInstalled(GAME_BOX);
    }

    /**
     * The game box is installed and enabled.
     */
    public static boolean isGameBoxEnabled() {
        try {
            // A package that is installed but disabled gives false, as does a missing one.
            return AppConfig.appContext().getPackageManager().getApplicationInfo(GAME_BOX, 0).enabled;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isQQInstalled() {
        return isInstalled(QQ);
    }

    public static boolean isWeChatInstalled() {
        return isInstalled(WECHAT);
    }

    /**
     * Same as isWeChatInstalled.
     */
    public static boolean isWechatInstalled() {
        return isWeChatInstalled();
    }

    /**
     * Whether some activity answers the intent.
     */
    public static boolean canHandle(Intent intent) {
        // Null when no activity matches, so a startActivity with this intent would throw.
        return intent.resolveActivity(AppConfig.appContext().getPackageManager()) != null;
    }

    /**
     * Same as canHandle.
     */
    public static boolean canResolve(Intent intent) {
        return canHandle(intent);
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppConfig.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info while offline, so null means not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same as isNetworkConnected.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    /**
     * A download may start when the activity is alive and the network is up; otherwise the
     * player is told why not.
     */
    public static boolean checkDownload(Activity activity) {
        // A dead activity gives false without a toast.
        if (!isAlive(activity)) {
            return false;
        }
        if (!isNetworkConnected()) {
            ToastUtil.show(ResourceHelper.stringId("m4399_network_error_no_connection"));
            return false;
        }
        return true;
    }

    /**
     * Whether back may step through a web page's history: only while the game is in front.
     */
    public static boolean isBackAllowed() {
        // Back is allowed only while the game is in front.
        return FileOpener.isAppForeground();
    }
}
