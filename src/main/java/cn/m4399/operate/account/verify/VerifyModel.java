package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The verification a sign-in reply asks for: its message and the captcha session
 * ({@code captcha_sid}) that new captchas are asked for.
 */
public class VerifyModel implements Serializable {
    String message;
    String sessionId;

    /**
     * Read the verification fields of the sign-in reply.
     *
     * @param json    The whole reply.
     * @param message The reply's message, shown above the captcha.
     */
    public void load(JSONObject json, String message) {
        this.message = message;
        // optString gives "" for a missing captcha_sid, so sessionId is never null after load.
        this.sessionId = json.optString("captcha_sid");
    }

    @Override
    public String toString() {
        return "VerifyModel{message='" + message + "', sessionId='" + sessionId + "'}";
    }
}
