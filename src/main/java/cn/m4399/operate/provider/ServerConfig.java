/*
 * Holds the game config that init fetches, split into small public holders read elsewhere.
 * isSuccess accepts a 200 status only with a result object. parse relies on that and reads
 * result's sections through object(), which hands back an empty JSONObject for a missing section,
 * so an absent field takes the opt default, an empty string or false. Each parse overwrites every
 * holder field.
 */
package cn.m4399.operate.provider;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The game's config that init fetches from the server: {@code result} of
 * {"code":200,"message":..,"result":{"game":{"id"},"client":{"id"},"account":{"restrict_switch"},
 * "circle":{"id"},"service":{"enabled","url","config"},"coupon":{"url"},
 * "game_box":{"download_url"},"verification":{"supported","url"}}}.
 */
public class ServerConfig implements ResponseParser {

    public final Account account = new Account();
    public final Circle circle = new Circle();
    public final SdkSettings.CustomerService service = new SdkSettings.CustomerService();
    /**
     * Same object as service, not a copy: parse writes through service, and readers of
     * customerService see those values.
     */
    public final SdkSettings.CustomerService customerService = service;
    public final Link coupon = new Link();
    public final Link userCenter = new Link();
    public final GameBox gameBox = new GameBox();
    public final Verification verification = new Verification();
    String gameId = "";
    String clientId = "";

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return status == 200 && body.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject body) {
        // Non-null only because isSuccess demanded it; object() would throw on a null result.
        JSONObject result = body.optJSONObject("result");
        gameId = object(result, "game").optString("id");
        clientId = object(result, "client").optString("id");
        account.restrictSwitch = object(result, "account").optBoolean("restrict_switch");
        circle.id = object(result, "circle").optString("id");
        JSONObject desk = object(result, "service");
        service.enabled = desk.optBoolean("enabled");
        service.url = desk.optString("url");
        service.config = desk.optBoolean("config");
        coupon.url = object(result, "coupon").optString("url");
        // Read from a user_center section; when the result lacks it, userCenter.url becomes an
        // empty string.
        userCenter.url = object(result, "user_center").optString("url");
        gameBox.downloadUrl = object(result, "game_box").optString("download_url");
        verification.supported = object(result, "verification").optBoolean("supported");
        verification.url = object(result, "verification").optString("url");
    }

    /**
     * Never returns null, so the chained opt calls in parse need no null checks.
     */
    private static JSONObject object(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /** Account rules. */
    public static class Account {
        /** Switching account is only allowed through the game box. */
        public boolean restrictSwitch;
    }

    /** The game's forum circle in the game box. */
    public static class Circle {
        public String id = "";
    }

    /** A page's address. */
    public static class Link {
        public String url = "";
    }

    /** The game box app. */
    public static class GameBox {
        public String downloadUrl = "";
    }

    /** Real-name verification. */
    public static class Verification {
        public boolean supported;
        /** The real-name page. */
        public String url = "";
    }
}
