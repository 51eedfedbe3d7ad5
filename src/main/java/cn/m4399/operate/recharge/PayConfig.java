package cn.m4399.operate.recharge;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.recharge.channel.inflate.Channel;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay config for the game and player: the channels, in the server's order, and the player's
 * youbi balance. {@code {"youbi": n, "channels": [channel...]}}, see {@link Channel}.
 */
public class PayConfig implements ResponseParser {
    private final List<Channel> channels = new ArrayList<>();
    private double youbi = -1;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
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
}
