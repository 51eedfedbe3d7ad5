package cn.m4399.operate.recharge.inquire;

/**
 * Gives a channel's inquiry. Placeholder: no channel has one before issue 12.
 */
public final class InquiryFactory {

    private InquiryFactory() {
    }

    /** The channel's inquiry, or null. */
    public static InquiryService create(String channel) {
        return null;
    }
}
