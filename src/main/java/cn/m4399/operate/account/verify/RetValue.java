package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

/**
 * What a passed verification carries back to the sign-in: the captcha's {@code captcha_id} and
 * the {@code ticket} the check gave, sent as JSON ({@link #jsonfy()}) in the {@code captcha}
 * parameter.
 */
public class RetValue extends ChainedMap<String, Object> {
}
