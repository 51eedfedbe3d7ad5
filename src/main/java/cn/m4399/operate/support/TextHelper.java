package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text formatting and the clipboard.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /**
     * Format the string resource {@code res} with the arguments.
     */
    public static CharSequence format(int res, Object... args) {
        return ResourceHelper.formatString(res, args);
    }

    /**
     * Format a time in milliseconds with a date pattern.
     */
    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat each call, since one keeps state while formatting and cannot be
        // shared across threads. The default locale and time zone apply; an invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    /**
     * Put a plain text on the clipboard.
     */
    public static void copyToClipboard(String text) {
        // Needs the application context set.
        ClipboardManager manager = (ClipboardManager) AppConfig.appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // The clip has no label.
            manager.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
