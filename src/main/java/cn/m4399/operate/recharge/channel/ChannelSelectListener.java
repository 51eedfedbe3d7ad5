package cn.m4399.operate.recharge.channel;

/**
 * Hears the channel the player chose on a channel page.
 */
public interface ChannelSelectListener {
    /**
     * @param id The chosen channel's id.
     */
    void onChannelSelected(String id);
}
