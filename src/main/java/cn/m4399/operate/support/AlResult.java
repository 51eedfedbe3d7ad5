package cn.m4399.operate.support;

import java.io.Serializable;

/**
 * Base result, which contains the result's code and message.
 * <p/>
 * AlResult is immutable.
 */
public class AlResult<Data> implements Serializable {

    /**
     * Successful result.
     */
    public static final int SUCCESS = 0;

    /**
     * Processing result.
     */
    public static final int PROCESSING = 2;

    /**
     * Failed result.
     */
    public static final int FAILED = 3;

    /**
     * Aborted result.
     */
    public static final int ABORTED = 5;

    /**
     * The SDK is not initialized.
     */
    public static final int NOT_INITED = 6;

    /**
     * The local state is corrupt.
     */
    public static final int STATE_CORRUPT = 7;

    /**
     * Code 8 is used when a required config is missing.
     */
    public static final int CONFIG_MISS = 8;

    // Network error
    // Data incomplete.
    public static final int NETWORK_ERROR_DATA_INCOMPLETE = 180;
    // Authentication failed
    public static final int NETWORK_ERROR_AUTH_FAILURE = 181;
    // The client fails.
    public static final int NETWORK_ERROR_CLIENT_ERROR = 182;
    // Network failure.
    public static final int NETWORK_ERROR_ERROR_NETWORK = 183;
    // No connection.
    public static final int NETWORK_ERROR_NO_CONNECTION = 184;
    // Failed to parse the server response data.
    public static final int NETWORK_ERROR_PARSE_RESPONSE = 185;
    // Server error.
    public static final int NETWORK_ERROR_SERVER_ERROR = 186;
    // Timeout error.
    public static final int NETWORK_ERROR_TIMEOUT = 187;
    // Other network errors not covered by the types above.
    public static final int NETWORK_ERROR_OTHER = 188;
    /**
     * Unexpected error.
     */
    public static final int UNKNOWN = 9;
    /**
     * The constant OK. AlResult indicates success and message is "success".
     * It is used to return a static result to callback.
     */
    public static final transient AlResult<Void> OK = new AlResult<>(
            SUCCESS, true, "success");
    /**
     * The constant BAD. AlResult indicates failure and message is "failed".
     * It is used to return a static result to callback.
     */
    public static final transient AlResult<Void> BAD = new AlResult<>(
            AlResult.FAILED, false, "failed");
    /**
     * The constant CANCELLED. It is used to represent that the operation is
     * cancelled.
     */
    public static final int CANCELLED = 1;
    /**
     * The constant TIMEOUT. It is used to represent that the task is timeout.
     */
    public static final int TIMEOUT = 4;
    // The attached data. It is transient so it is not serialized.
    private transient Data data;
    // The result code
    private final int code;
    // The result description message.
    private final String message;
    // The success flag is marked whether the task is executed successfully.
    private final boolean success;

    // Create a AlResult by code, status flag, message id and attached data.
    public AlResult(int code, boolean success, int messageRes, Data data) {
        this(code, success, messageRes);
        this.data = data;
    }

    // Create a AlResult by code, status flag and message id.
    public AlResult(int code, boolean success, int messageRes) {
        // The message is resolved from the resource at construction time.
        this(code, success, ResourceHelper.getString(messageRes));
    }

    // Create a AlResult by code, status flag, message and attached data.
    public AlResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    // Create a AlResult by code, status flag, and message.
    public AlResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    // Create a AlResult by another AlResult
    public AlResult(AlResult<?> another) {
        // Data is not copied. This constructor yields a result with null data.
        this.code = another.code;
        this.message = another.message;
        this.success = another.success;
    }

    // Create a AlResult by another AlResult and data.
    public AlResult(AlResult<?> another, Data data) {
        this(another);
        this.data = data;
    }

    /**
     * Return the result's int code.
     *
     * @return the result's code.
     */
    public int code() {
        return code;
    }

    /**
     * Return the result's extended data.
     *
     * @return the extended data.
     */
    public final Data data() {
        return data;
    }

    /**
     * Return whether is network error.
     *
     * @return whether is network error.
     */
    public boolean isNetworkError() {
        // The range starts at 181 (AUTH_FAILURE), so code 180, DATA_INCOMPLETE, is not counted as
        // a network error.
        return code >= NETWORK_ERROR_AUTH_FAILURE
                && code <= NETWORK_ERROR_OTHER;
    }

    /**
     * Return the result's extended message.
     *
     * @return the extended message.
     */
    public String message() {
        return message;
    }

    /**
     * Return whether the result is success.
     *
     * @return whether success.
     */
    public boolean success() {
        return success;
    }

    @Override
    public String toString() {
        return "Result{"
                + "mCode=" + code
                + ", mMessage='" + message + '\''
                + ", mSuccess=" + success
                + ", mData=" + data
                + '}';
    }
}
