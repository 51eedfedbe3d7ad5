package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * A newer build of the game that the player may upgrade to, as the upgrade check answers it:
 * {@code result} {"version_code","version_name","description","url"}, or no result when the game
 * has no published build.
 */
public class UpgradeInfo implements ResponseParser {
    int versionCode;
    String versionName;
    String description;
    String url;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        // Any HTTP 200 counts as success, even when the body has no result.
        return status == 200;
    }

    @Override
    public void parse(JSONObject body) {
        JSONObject result = body.optJSONObject("result");
        // With no result, versionCode stays 0. The upgrade check then never treats it as newer
        // than an installed build.
        if (result != null) {
            versionCode = result.optInt("version_code");
            versionName = result.optString("version_name");
            description = result.optString("description");
            url = result.optString("url");
        }
    }

    /** The build's version code. */
    public int getVersionCode() {
        return versionCode;
    }

    /** The build's version name. */
    public String getVersionName() {
        return versionName;
    }

    /** What the build brings. */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The description is left out of the text.
        return "UpgradeInfo{versionCode=" + versionCode + ", versionName='" + versionName + "', url='" + url + "'}";
    }
}
