package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the check page when the network or the installed apps change.
 */
public class NetworkCheck extends BroadcastReceiver {

    /**
     * Each broadcast refreshes the page's steps, whatever its action. The actions heard depend on
     * the filter used to register this receiver.
     */
    private final CheckFragment fragment;

    public NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.refreshSteps();
    }

    /**
     * Open the system's network settings.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Starting an activity from a context that is not an activity needs NEW_TASK, or Android
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
