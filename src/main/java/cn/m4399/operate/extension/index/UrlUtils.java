package cn.m4399.operate.extension.index;

/**
 * Page addresses; the same job as {@link UrlParams}.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Append {@code query} to the URL's query, as {@link UrlParams#append(String, String)}.
     */
    public static String appendQuery(String url, String query) {
        // This gives the same result, so an empty query also returns the URL as it is.
        return UrlParams.append(url, query);
    }
}
