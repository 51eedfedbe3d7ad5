/*
 * Makes the window of an activity or a dialog full screen through one shared routine. It hides the
 * status bar and lets content draw under the system bars. On Android P and later it also lets
 * content draw into the display cutout.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen and notch handling for the SDK's windows, applied when the launch configuration
 * asks to adjust them.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static void adjustActivity(Activity activity) {
        adjustWindow(activity.getWindow());
    }

    public static void adjustDialog(Dialog dialog) {
        adjustWindow(dialog.getWindow());
    }

    private static void adjustWindow(Window window) {
        // A dialog or activity that has no window is left untouched.
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets the content extend into a notch on the short edges in both portrait
            // and landscape.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
