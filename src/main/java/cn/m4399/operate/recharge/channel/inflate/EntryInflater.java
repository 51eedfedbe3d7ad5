/*
 * Fills the entry page with the order's money, then the pay config's channels as chips with the
 * order's channel selected. A click listener reports the picked channel's id to the page's
 * listener. The order and the channels both come from the RechargeManager singleton. The last chip
 * opens a ChannelSelector over every channel.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.TextHelper;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.List;

/**
 * The entry page: the money, and the channels as chips, the order's channel selected; the
 * trailing "more" chip lists every channel in a {@link ChannelSelector}.
 */
public class EntryInflater implements ChannelInflater {
    /** Chips shown, "more" included. */
    private static final int CAPACITY = 4;

    @Override
    public void inflate(final AbsActivity activity, View root, final ChannelSelectListener listener) {
        RechargeOrder order = RechargeManager.getInstance().getOrder();
        TextView money = root.findViewById(ResourceHelper.getId("m4399_pay_tv_money"));
        money.setText(TextHelper.format(ResourceHelper.getStringId("m4399_pay_money_fmt"), order.payInfo.money()));

        final List<Channel> channels = RechargeManager.getInstance().getConfig().channels();
        final ChipGroup chips = root.findViewById(ResourceHelper.getId("m4399_pay_channel_chips"));
        Channel chosen = order.getChannelInfo();
        int index = channels.indexOf(chosen);
        // Only the first CAPACITY - 1 (three) channels get regular chips. A chosen index of 2
        // selects chip 2; index 5, or -1 when not found, selects chip 0.
        chips.setItems(channels, index >= 0 && index < CAPACITY - 1 ? index : 0, CAPACITY);
        // A chosen channel past the first three, such as index 5, gets its own extra chip; -1 adds
        // nothing.
        if (index >= CAPACITY - 1) {
            chips.addItem(chosen);
        }
        chips.setItemClickListener(new ChipGroup.ItemClickListener() {
            @Override
            public void onItemClick(ChipGroup group, View item, int pos) {
                // Every chip but the last child reports the Channel that bind set as its tag.
                if (pos < group.getChildCount() - 1) {
                    listener.onChannelSelected(((Channel) item.getTag()).getId());
                    return;
                }
                new ChannelSelector(activity, channels) {
                    @Override
                    protected void onChannelSelected(Channel channel) {
                        dismiss();
                        // Channel keeps Object's equals, so this finds the chip bound to this very
                        // instance; clicking it reports the id through the listener above.
                        View shown = chips.findViewWithTag(channel);
                        if (shown != null) {
                            shown.performClick();
                        } else {
                            chips.addItem(channel);
                            listener.onChannelSelected(channel.getId());
                        }
                    }
                }.show();
            }
        });
    }
}
