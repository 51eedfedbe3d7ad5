package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Logger;

/**
 * The pay service's hotline, as the pay config's help part gives it.
 */
public final class ServiceHotline {

    private ServiceHotline() {
    }

    /** The hotline's number. */
    public static CharSequence getNumber() {
        return RechargeManager.getInstance().getConfig().hotline();
    }

    /** Open the dialer with the hotline's number. */
    public static void call(Activity activity) {
        try {
            // An unknown hotline is empty, so the dialer opens with no number.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getNumber())));
        } catch (ActivityNotFoundException e) {
            Logger.warn("no dialer: " + e.getMessage());
        }
    }
}
