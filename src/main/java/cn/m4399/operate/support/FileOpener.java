package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * Opens files and tells the state of this app and the game box.
 */
public final class FileOpener {

    private FileOpener() {
    }

    /**
     * Whether one of this app's processes is in the foreground.
     */
    public static boolean isAppForeground() {
        Context context = AppConfig.appContext();
        // Without an application context nothing can be asked, so the app counts as not in the
        // foreground.
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or its process list can be null; both end as false below.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly as the package is checked; one with a suffix such
                // as ":remote" never matches.
                if (process.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_FOREGROUND counts; a process that is visible but not in the
                    // foreground gives false.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Open a downloaded file (an apk installs) in the app that handles it.
     *
     * @return Whether an app was started.
     */
    public static boolean openFile(String path) {
        Context context = AppConfig.appContext();
        File file = new File(path);
        if (context == null || !file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".operate.FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "*/*";
        intent.setDataAndType(uri, type);
        // Checked first, so a file no app can open gives false instead of
        // ActivityNotFoundException.
        if (!Activities.canHandle(intent)) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * The version name of the game box, or "" when it is not installed.
     */
    public static String gameBoxVersion() {
        try {
            // A missing package throws NameNotFoundException and a missing context a
            // NullPointerException; both give "".
            String version = AppConfig.appContext().getPackageManager()
                    .getPackageInfo(Activities.GAME_BOX, 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getGameBoxVersion() {
        return gameBoxVersion();
    }

    /**
     * Compares two version names part by part as numbers, so 6.10 comes after 6.9. A missing or
     * non-numeric part counts as 0.
     *
     * @return Below 0, 0 or above 0 as version is older than, the same as or newer than other.
     */
    public static int compareVersions(String version, String other) {
        // Both versions must be non-null.
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Example: "6.10" against "6.9" gives 10 - 9 = 1, so newer; "6.0" against "6" reads
            // the missing part as 0, so equal.
            int diff = versionPart(parts, i) - versionPart(otherParts, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        // Keeps only the leading digits of a part: "3beta" gives 3, "rc1" gives "" and so 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Send the game to the background, leaving the page as it is.
     */
    public static void open(Activity activity) {
        if (activity != null) {
            // true moves the task back whatever the activity's place in it; nothing is finished.
            activity.moveTaskToBack(true);
        }
    }
}
