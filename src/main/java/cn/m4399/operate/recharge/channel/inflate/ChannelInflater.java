package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Fills a channel page's views.
 */
public interface ChannelInflater {
    /**
     * @param activity The page's activity.
     * @param root     The page's root view.
     * @param listener Hears the channel the player chooses on the page.
     */
    void inflate(AbsActivity activity, View root, ChannelSelectListener listener);
}
