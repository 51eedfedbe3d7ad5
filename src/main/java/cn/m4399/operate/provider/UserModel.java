/*
 * Holds the logged-in user's account fields, fills them from a server JSON response and saves them
 * through UserStore. parse copies each field from the response, falling back to an empty string or
 * -1. isSuccess accepts status 200 or 100, and isValid requires a non-empty uid and state. clear
 * blanks most fields and saves right away, change updates only the identity-verification fields,
 * and toUser builds the public User object.
 */
package cn.m4399.operate.provider;

import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

/** 用户模型。注意混淆系列化类名 */
@Keep
public class UserModel implements ResponseParser, Serializable {
    /**
     * Java deserialization checks saved copies against this value. Changing it makes previously
     * serialized instances fail to load with InvalidClassException.
     */
    public static final long serialVersionUID = 8627285752132208436L;

    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String uid = "";
    public String phone = "";
    /**
     * Kept as the string "0" by both clear and parse; only setServer gives it another value.
     */
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public boolean idCheckedReal; // 显示字样：实名
    public int idCardState; // 用户实名认证状态
    public String vipQq = "";
    public String vipQqName = "";
    public boolean idCardEditable;
    public int validateState;
    /**
     * Has no initializer, so it is null on a new instance until clear or parse runs.
     */
    public String level;
    public String vipInfo = "";

    boolean idChecked; // 是否显示过实名提醒
    /**
     * parse stores -1 when phone_bound is missing, which keeps "not sent" apart from 0.
     */
    public int phoneBound; // 是否绑定手机

    public static final String KEY_LOGIN_TYPE = "key_login_type";

    /**
     * idCheckedReal, idCardState and phoneBound are left as they are. persist runs before
     * returning, so the blanked values are also written to storage.
     */
    public UserModel clear() {
        state = "";
        code = "";
        name = ""; // 用户名
        nick = "";
        uid = "";
        phone = "";
        server = "0";
        avatar = "";
        greeting = "";
        accessToken = "";
        accountType = "";
        idCardEditable = false;
        validateState = 0;
        vipQq = "";
        vipQqName = "";
        level = "";
        vipInfo = "";

        idChecked = false; // 是否显示过实名提醒
        persist();
        return this;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // The JSON body is not inspected; only HTTP-style status 200 or 100 counts as success.
        return status == 200 || status == 100;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    @Override
    public void parse(JSONObject json) {
        // state and code keep their current values when their keys are missing, unlike the fields
        // below, which fall back to defaults.
        state = json.optString("state", state);
        code = json.optString("code", code);
        // Falls back to `username` when `nick` is null.
        nick = json.optString(json.isNull("nick") ? "username" : "nick", "");
        // optString with no fallback returns an empty string when the key is missing, the same as
        // for accountType below.
        uid = json.optString("uid");
        phone = json.optString("bindedphone", "");
        name = json.optString("username", "");
        avatar = json.optString("avatar_middle", "");
        greeting = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type");
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);

        idCardState = json.optInt("idcard_state");
        idCardEditable = json.optBoolean("idcard_editable");
        validateState = json.optInt("validateState");
        vipQq = json.optString("vip_qq","");
        vipQqName = json.optString("vip_qq_name","");
        // server goes back to "0" on every parse, so a value set earlier with setServer is lost.
        server = "0";

        // level 取自 vip_info
        JSONObject vipObject=json.optJSONObject("vip_info");
        // The same key is read twice. For {"vip_info":{"level":"3"}}, level becomes "3" and
        // vipInfo becomes the object's JSON text. If vip_info is not an object, level is "".
        level=vipObject== null?"":vipObject.optString("level");
        vipInfo = json.optString("vip_info", "");
    }

    public void persist() {
        UserStore.save(this);
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Changes only the in-memory fields; call persist to save them.
     */
    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    @Override
    public String toString() {
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }

    public User toUser() {
        boolean supportVerification = AppConfigs.getInstance().getGameConfig().verification.supported;
        // idCardState is replaced by -1 when the game config says verification is not supported.
        return new User(uid, name, nick, state, phone, idCheckedReal, supportVerification ? idCardState : -1, idCardEditable);
    }
}
