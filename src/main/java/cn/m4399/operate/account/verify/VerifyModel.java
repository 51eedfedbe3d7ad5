package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The verification a sign-in reply asks for.
 */
public class VerifyModel implements Serializable {
    String message;
    String captchaId;

    /**
     * Read the verification fields of the sign-in reply.
     */
    public void load(JSONObject json, String message) {
        this.message = message;
        this.captchaId = json.optString("captcha_id");
    }
}
