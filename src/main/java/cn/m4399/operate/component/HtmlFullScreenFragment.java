/*
 * A web page fragment that hides the system UI when full screen and can make its host activity
 * translucent on Android 8.0. isFullScreen, true here, gates both the hiding at view creation and
 * the refresh after an orientation change, so a subclass can turn both off together.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.LegacyCleaner;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

/**
 * 全屏显示 Html 页面的 Fragment。
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    /**
     * Acts only on API level 26 exactly and returns on every other level. It clears the window and
     * decor backgrounds, then calls the activity's getActivityOptions and convertToTranslucent
     * through reflection with no listener. Any failure along the way is printed and ignored.
     */
    protected void makeTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);

            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object activityOptions = getActivityOptions.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The listener type is found by simple name among Activity's nested classes, and the
            // last match is kept.
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }

            Method convertToTranslucent = Activity.class.getDeclaredMethod(
                    "convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class
            );
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, activityOptions);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (isFullScreen()) {
            LegacyCleaner.refreshSystemUi(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isFullScreen()) {
            LegacyCleaner.hideSystemUi(getActivity());
        }
    }

    protected boolean isFullScreen() {return true;}
}
