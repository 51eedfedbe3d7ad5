/*
 * Fills the card page's title and money line from the running recharge's order, read from the
 * RechargeManager singleton, so a recharge must have started.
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

/**
 * The card page: the card channel's name and the money above the serial and password fields.
 */
public class CardInflater implements ChannelInflater {

    @Override
    public void inflate(AbsActivity activity, View root, ChannelSelectListener listener) {
        RechargeOrder order = RechargeManager.getInstance().getOrder();
        TextView title = root.findViewById(ResourceHelper.getId("m4399_pay_card_title"));
        // The title is that of the channel the order holds, not a fixed card label.
        title.setText(order.getChannelInfo().title);
        TextView money = root.findViewById(ResourceHelper.getId("m4399_pay_tv_money"));
        // The order's money goes into the m4399_pay_money_fmt format string.
        money.setText(TextHelper.format(ResourceHelper.getStringId("m4399_pay_money_fmt"), order.payInfo.money()));
    }
}
