/*
 * Parses the OAuth login response in two steps. isSuccess runs first: it records code and message
 * and accepts 200, 100, 101, 102, 10219, 103, 104, 607 and 608. parse then switches on that stored
 * code and fills only the fields for it: user data, a verify model, sync dialog text, or alternate
 * web and SMS login URLs. needVerify, needSync and userValid all read the stored code, so they
 * only make sense after isSuccess.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
    /**
     * 102 and 10219 both mean sync is needed; 101, 103 and 104 mean verification is needed; only
     * 104 is public.
     */
    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_NEED_SYNC_BOX = 10219;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;
    public static final int CODE_FORBIDDEN_ACCOUNT = 104;
    private static final int CODE_NEED_VERIFY_TWICE = 101;

    int code;
    String message;
    UserModel userModel;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    /**
     * Texts for the sync dialog; missing fields become empty strings.
     */
    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String okButtonText;

        void load(JSONObject json) {
            title = json.optString("title", "");
            content = json.optString("content", "");
            account = json.optString("account", "");
            nickname = json.optString("nickname", "");

            JSONObject btnOk = json.optJSONObject("btn_ok");
            if (btnOk != null) {
                okButtonText = btnOk.optString("name", "");
            }

            // Covers both a missing btn_ok and an empty name by falling back to the localized
            // confirm text.
            if (TextUtils.isEmpty(okButtonText)) {
                okButtonText = ResourceHelper.getString(ResourceHelper.stringId("m4399_action_confirm"));
            }
        }
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // A missing code reads as 0, which is rejected.
        code = json.optInt("code");
        message = json.optString("message");
        return code == 200 ||
                code == 100 ||
                code == CODE_NEED_VERIFY_TWICE ||
                code == CODE_NEED_SYNC_WAP ||
                code == CODE_NEED_SYNC_BOX ||
                code == CODE_HIGH_RISK_ACCOUNT ||
                code == CODE_FORBIDDEN_ACCOUNT ||
                code == 607 ||
                code == 608;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    public boolean needVerify() {
        return code == CODE_NEED_VERIFY_TWICE ||
                code == CODE_HIGH_RISK_ACCOUNT ||
                code == CODE_FORBIDDEN_ACCOUNT;
    }

    @Override
    public void parse(JSONObject json) {
        // Always created, so userModel is non-null after parse even for codes that fill nothing,
        // such as 607, 103 or 104.
        userModel = new UserModel();
        switch (code) {
            case 200:
            case 100:
                // For 200 and 100 the top-level JSON is the user; sync and verify-twice replies
                // nest it under "user".
                userModel.parse(json);
                break;
            case CODE_NEED_VERIFY_TWICE:
                JSONObject user = json.optJSONObject("user");
                if (user != null) {
                    userModel.parse(user);
                }
                verifyModel = new VerifyModel();
                // The response message is passed along to the verify model.
                verifyModel.load(json, message);
                break;
            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX:
                user = json.optJSONObject("user");
                if (user != null) {
                    userModel.parse(user);
                }

                syncUiModel = new SyncUiModel();
                JSONObject config = json.optJSONObject("config");
                if (config != null) {
                    syncUiModel.load(config);
                }
                break;
            case CODE_HIGH_RISK_ACCOUNT:
            case CODE_FORBIDDEN_ACCOUNT:
                // High-risk or forbidden account
                verifyModel = new VerifyModel();
                verifyModel.load(json, message);
                break;
            case 607:
            // 607 and 608 carry main and backup URLs for web and phone login; optString yields ""
            // for any missing key.
            case 608:
                webMainUrl = json.optString("login_url");
                webBackupUrl = json.optString("login_url_backup");
                smsMainUrl = json.optString("login_url_phone");
                smsBackupUrl = json.optString("login_url_backup_phone");
                break;
            default:
                break;
        }
    }

    /**
     * Other accepted codes pass isSuccess, but only 100 and 200 count as a valid user.
     */
    public boolean userValid() {
        return code == 100 || code == 200;
    }

    @Override
    public String toString() {
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + userModel +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }
}
