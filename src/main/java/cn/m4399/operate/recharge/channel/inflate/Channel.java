package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * A pay channel of the pay config: {@code {"id", "title", "icon_url", "discount", "maintained",
 * "maintain_message", "min", "max"}}, the money range in yuan (max 0: no upper limit).
 */
public class Channel implements ChipItem {
    public final String title;
    public final String iconUrl;
    public final String discount;
    public final boolean maintained;
    public final String maintainMessage;
    private final String id;
    private final int min;
    private final int max;

    /**
     * Read a channel of the pay config.
     */
    public Channel(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        iconUrl = json.optString("icon_url");
        discount = json.optString("discount");
        maintained = json.optBoolean("maintained");
        maintainMessage = json.optString("maintain_message");
        min = json.optInt("min");
        max = json.optInt("max");
    }

    /** The channel's id. */
    public String getId() {
        return id;
    }

    /** Whether the money of the order being paid is in the channel's range. */
    public boolean isEnabled() {
        int money = RechargeManager.getInstance().getOrder().payInfo.money();
        // A max of 0 or less means no upper limit, while min is always checked. E.g. min 10, max
        // 0: 5 is out, 500 is in. With min 10, max 100: 100 is in, 101 is out.
        return money >= min && (max <= 0 || money <= max);
    }

    @Override
    public void bind(View chip) {
        ((TextView) chip).setText(title);
        // The tag is the channel itself; chip lookups by tag depend on it.
        chip.setTag(this);
    }
}
