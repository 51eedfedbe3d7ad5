package cn.m4399.operate.recharge.inquire;

/**
 * How a channel's order is inquired. Placeholder so InquiryFragment compiles; the inquiry is
 * issue 12's.
 */
public interface InquiryService {
}
