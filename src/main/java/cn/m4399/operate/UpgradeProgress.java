package cn.m4399.operate;

/**
 * Reports the steps of an upgrade: the check, the download and the install.
 *
 * @param <T> The data a finished step gives: the newer build for the check.
 */
public interface UpgradeProgress<T> {
    /**
     * How much of the package is downloaded; only the download reports it.
     */
    void onProgress(long current, long total);

    /**
     * The step ended.
     *
     * @param code    0 when it succeeded, else the failure's code.
     * @param message What happened.
     * @param data    The step's data: the newer build, or null when there is none.
     */
    void onFinished(int code, String message, T data);
}
