package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

/**
 * What a passed verification carries back to the sign-in: its fields go as JSON in the
 * {@code captcha} parameter.
 */
public class RetValue extends ChainedMap<String, Object> {
}
