package cn.m4399.operate;

import java.util.regex.Pattern;

/**
 * Tells whether a text is a CDK (an activation or gift code).
 * <p>
 * Format: 8 to 32 ASCII letters and digits, holding at least one letter and one digit, with no
 * spaces, line breaks or other signs; the text is taken as it stands, without trimming.
 * {@code "ABCD1234EFGH"} is a CDK; {@code " ABCD1234EFGH\n"}, {@code "hello world"},
 * {@code "12345678"} and {@code "ABC-123"} are not.
 */
public final class CdkValidator {

    /**
     * The two lookaheads demand a digit and a letter anywhere; matches() needs the whole text to
     * fit, so no anchors are needed. "12345678" fails the letter lookahead, "ABCD1234" passes.
     */
    private static final Pattern CDK = Pattern.compile("(?=.*[0-9])(?=.*[A-Za-z])[A-Za-z0-9]{8,32}");

    private CdkValidator() {
    }

    /**
     * Whether the text is a CDK in the format above; null is not.
     */
    public static boolean isCdk(String text) {
        return text != null && CDK.matcher(text).matches();
    }
}
