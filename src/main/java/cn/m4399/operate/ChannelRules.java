package cn.m4399.operate;

/**
 * What the channel ids mean.
 */
public final class ChannelRules {

    private ChannelRules() {
    }

    /**
     * Whether the channel pays with the player's youbi balance ("0").
     */
    public static boolean isYoubi(String channel) {
        // The constant goes first, so a null channel gives false instead of throwing.
        return "0".equals(channel);
    }
}
