package cn.m4399.operate.recharge.coupon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A coupon of the player: {@code {"mark", "name", "amount", "threshold", "channels": [id...]}},
 * worth {@code amount} yuan off an order of at least {@code threshold} yuan paid through one of
 * its channels.
 */
public class Coupon {
    /** The coupon's id, sent with the order that uses it. */
    public String mark = "";
    /** The coupon's name. */
    public String name = "";
    /** The yuan it takes off. */
    public int amount;
    /** The least money of an order it applies to. */
    public int threshold;
    /** The ids of the channels it applies to. */
    public final List<String> channels = new ArrayList<>();

    /** Read the coupon's fields. */
    public void fromJson(JSONObject json) {
        // Missing fields read as empty or 0. Channels are appended, so a coupon read twice lists
        // its ids twice.
        mark = json.optString("mark");
        name = json.optString("name");
        amount = json.optInt("amount");
        threshold = json.optInt("threshold");
        // A missing channels array leaves the list empty.
        JSONArray ids = json.optJSONArray("channels");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            channels.add(ids.optString(i));
        }
    }
}
