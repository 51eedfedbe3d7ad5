package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

/**
 * "Back to game": a broadcast inside the app on which the SDK's pages close, so the game is in
 * front again.
 */
public final class BackGameHelper {

    /**
     * The sender and the filter share this action, so a change must reach both.
     */
    private static final String ACTION_BACK_TO_GAME = "cn.m4399.operate.action.BACK_TO_GAME";

    private BackGameHelper() {
    }

    /**
     * The filter of the back-to-game broadcast.
     */
    public static IntentFilter intentFilter() {
        return new IntentFilter(ACTION_BACK_TO_GAME);
    }

    /**
     * Send the back-to-game broadcast to this app's pages.
     */
    public static void backToGame(Activity activity) {
        // setPackage keeps the broadcast inside this app.
        activity.sendBroadcast(new Intent(ACTION_BACK_TO_GAME).setPackage(activity.getPackageName()));
    }

    /**
     * Register a receiver of the back-to-game broadcast, not exported to other apps.
     */
    public static void register(Context context, BroadcastReceiver receiver) {
        // The not-exported flag exists from API 33. Earlier versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter());
        }
    }

    /**
     * Finish the page's activity on the back-to-game broadcast while its surface is attached.
     *
     * @param surface    The page's root view.
     * @param fullScreen Whether the page covers the game; it closes on the broadcast either way.
     */
    public static void bindSurface(final Activity activity, View surface, boolean fullScreen) {
        // The activity finishes whether or not the page is full screen.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.finish();
            }
        };
        // Unregistered on the first detach, so a surface that attaches again no longer hears the
        // broadcast.
        register(activity, receiver);
        surface.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The listener removes itself, so this cleanup runs once.
                v.removeOnAttachStateChangeListener(this);
                // A receiver already unregistered is only logged there.
                IndexDialogHelper.unregisterReceiver(activity, receiver);
            }
        });
    }
}
