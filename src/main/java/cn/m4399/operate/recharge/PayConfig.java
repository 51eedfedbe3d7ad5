package cn.m4399.operate.recharge;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.recharge.channel.inflate.Channel;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay config for the game and player: the channels, in the server's order, and the player's
 * youbi balance. {@code {"youbi": n, "channels": [channel...]}}, see {@link Channel}. The help
 * page's part, the channels' help texts and the hotline, comes from another answer
 * ({@link Help}).
 */
public class PayConfig implements ResponseParser {
    private final List<Channel> channels = new ArrayList<>();
    /**
     * -1 marks an unknown balance, apart from a real balance of 0. It stays -1 when the answer
     * lacks a result or youbi.
     */
    private double youbi = -1;
    private Help help = new Help();

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        // Any 200 counts; a body without result then parses to no channels and youbi -1.
        return status == 200;
    }

    @Override
    public void parse(JSONObject body) {
        JSONObject result = body.optJSONObject("result");
        if (result == null) {
            return;
        }
        youbi = result.optDouble("youbi", -1);
        JSONArray items = result.optJSONArray("channels");
        // A missing channels array leaves the list empty; the order follows the server's.
        for (int i = 0; items != null && i < items.length(); i++) {
            channels.add(new Channel(items.optJSONObject(i)));
        }
    }

    /** The channels. */
    public List<Channel> channels() {
        return channels;
    }

    /** The youbi balance, -1 when unknown. */
    public double youbi() {
        return youbi;
    }

    /** The channels' help: each one's id, name and help text. */
    public List<PayOrder> getChannels() {
        // Filled from the help answer, not this one: empty until setHelp, and it stays empty when
        // the help fetch fails.
        return help.channels;
    }

    /** The service hotline, empty when unknown. */
    public String hotline() {
        return help.hotline;
    }

    void setHelp(Help help) {
        this.help = help;
    }

    /**
     * The help page's part: {@code {"hotline", "channels": [{"id", "name", "content"}...]}}.
     */
    static class Help implements ResponseParser {
        final List<PayOrder> channels = new ArrayList<>();
        String hotline = "";

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return code == 200;
        }

        @Override
        public void parse(JSONObject body) {
            JSONObject result = body.optJSONObject("result");
            if (result == null) {
                return;
            }
            hotline = result.optString("hotline");
            JSONArray items = result.optJSONArray("channels");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // The order's second field is always empty here; only the id, name and help text
                // are carried.
                channels.add(new PayOrder(item.optString("id"), "", item.optString("name"), item.optString("content")));
            }
        }
    }
}
