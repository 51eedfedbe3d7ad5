package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The page of a card channel that may be under maintenance: the card page, with the server's
 * maintenance notice while it is.
 */
public class MaintenanceInflater extends CardInflater {

    @Override
    public void inflate(AbsActivity activity, View root, ChannelSelectListener listener) {
        // The card page comes first, so the title and money are set as on any card channel.
        super.inflate(activity, root, listener);
        Channel channel = RechargeManager.getInstance().getOrder().getChannelInfo();
        TextView tip = root.findViewById(ResourceHelper.getId("m4399_pay_card_maintain_tip"));
        tip.setText(channel.maintainMessage);
        // GONE, not INVISIBLE, so the tip takes no space while the channel works.
        tip.setVisibility(channel.maintained ? View.VISIBLE : View.GONE);
    }
}
