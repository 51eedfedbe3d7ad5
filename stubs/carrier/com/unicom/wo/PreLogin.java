package com.unicom.wo;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Stand-in for the carrier's one-key pre-login, which is outside code that cannot be had here. It
 * is compiled with the SDK and left out of its jar. It answers only when the device has a ready
 * China Unicom SIM (operator 46001, 46006 or 46009) and a line number: the number masked and an
 * access code, {@code wo-<number>}, that the sign-in stand-in resolves to the number's player.
 * Otherwise it reports {@link #CODE_UNAVAILABLE}.
 */
public final class PreLogin {

    /** The pre-login answered. */
    public static final int CODE_OK = 0;
    /** No Unicom SIM, or no line number to read. */
    public static final int CODE_UNAVAILABLE = 1;

    /**
     * What the pre-login answers.
     */
    public interface Callback {
        /**
         * @param code        {@link #CODE_OK} or {@link #CODE_UNAVAILABLE}
         * @param maskedPhone the number as 130****5678, or null
         * @param accessCode  the code the sign-in exchanges for the player, or null
         */
        void onResult(int code, String message, String maskedPhone, String accessCode);
    }

    private PreLogin() {
    }

    /**
     * Ask for the masked number and an access code of the SIM in the device; the callback runs
     * before this returns.
     */
    public static void request(Context context, Callback callback) {
        TelephonyManager telephony = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony.getSimOperator();
        String number = null;
        if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY
                && ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator))) {
            try {
                number = telephony.getLine1Number();
            } catch (SecurityException e) {
                number = null;
            }
        }
        if (number != null) {
            number = number.replaceFirst("^\\+?86", "");
        }
        if (TextUtils.isEmpty(number) || number.length() < 7) {
            callback.onResult(CODE_UNAVAILABLE, "unavailable", null, null);
            return;
        }
        String masked = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
        callback.onResult(CODE_OK, "success", masked, "wo-" + number);
    }
}
