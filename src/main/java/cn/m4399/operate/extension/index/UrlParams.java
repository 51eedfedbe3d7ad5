package cn.m4399.operate.extension.index;

import android.text.TextUtils;

/**
 * Query strings of page addresses.
 */
public final class UrlParams {

    private UrlParams() {
    }

    /**
     * Append {@code query} ("k=v" or "k=v&k2=v2") to the URL, after "?" or "&" as its query
     * already has one.
     */
    public static String append(String url, String query) {
        // A null or empty query returns the URL unchanged.
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        // For example, "a/b" with "x=1" gives "a/b?x=1", and "a/b?y=2" with "x=1" gives
        // "a/b?y=2&x=1".
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
