/*
 * Keeps at most one connectivity receiver per activity and turns each connectivity broadcast into
 * "wifi", "mobile" or "none" for that activity's listener. register first drops the activity's
 * earlier receiver, then registers a new one and records it in a map keyed weakly by activity.
 * unregister takes the receiver out of the map before unregistering it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.m4399.operate.support.Logger;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells a page of the activity about changes of the network: "wifi", "mobile" or "none".
 */
public final class NetworkMonitor {

    /**
     * Hears the network's state.
     */
    public interface Listener {
        /**
         * @param state "wifi", "mobile" or "none".
         */
        void onChange(String state);
    }

    /**
     * Weak keys let a destroyed activity be collected rather than kept alive by this map.
     */
    private static final Map<Activity, BroadcastReceiver> RECEIVERS = new WeakHashMap<>();

    private NetworkMonitor() {
    }

    /**
     * Listen for the activity, in place of its earlier listener.
     */
    @SuppressWarnings("deprecation")
    public static void register(Activity activity, final Listener listener) {
        if (activity == null) {
            return;
        }
        // Dropping the earlier receiver first keeps one per activity, so a change is not reported
        // twice.
        unregister(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state is read from the system on each broadcast, not from the intent, so it
                // shows the active network when the broadcast arrives.
                listener.onChange(state(context));
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        RECEIVERS.put(activity, receiver);
    }

    /**
     * Stop listening for the activity.
     */
    public static void unregister(Activity activity) {
        // Removing before unregistering makes a second call for the same activity do nothing.
        BroadcastReceiver receiver = activity == null ? null : RECEIVERS.remove(activity);
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.logException(e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static String state(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is present but not connected counts as "none"; any connected type other
        // than Wi-Fi, ethernet included, is reported as "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
