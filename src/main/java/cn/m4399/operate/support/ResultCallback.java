package cn.m4399.operate.support;

/**
 * Receives the result of an asynchronous job.
 *
 * @param <T> The type of the data the result carries.
 */
public interface ResultCallback<T> {
    /**
     * HttpClient calls it once per request, on the main thread.
     */
    void onResult(AlResult<T> result);
}
