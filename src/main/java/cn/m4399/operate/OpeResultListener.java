package cn.m4399.operate;

/**
 * Receives the result of a job that reports a code and a message.
 */
public interface OpeResultListener {
    /**
     * The meaning of code depends on the job. For checkBindPhoneState, 0 means bound and 1 means
     * unbound.
     */
    void onResult(int code, String msg);
}
