package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppConfig;

/**
 * The SDK's own key-value store in the app's shared preferences.
 */
public final class SharedPrefs {

    private static final String NAME = "m4399_ope_prefs";

    private SharedPrefs() {
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return AppConfig.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The text stored under the key, or {@code def}.
     */
    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    /**
     * Store a text under the key.
     */
    public static void putString(String key, String value) {
        // apply() writes to disk in the background, and a getString right after already sees the
        // new value.
        prefs().edit().putString(key, value).apply();
    }

    /** Same as {@link #putString(String, String)}. */
    public static void put(String key, String value) {
        putString(key, value);
    }
}
