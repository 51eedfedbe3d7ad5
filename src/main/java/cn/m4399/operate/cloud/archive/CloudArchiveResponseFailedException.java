package cn.m4399.operate.cloud.archive;

/**
 * The archive service refused a call; the message is the server's.
 */
public class CloudArchiveResponseFailedException extends Exception {
    /** @param message The server's message. */
    public CloudArchiveResponseFailedException(String message) {
        // The message is "" when the answer has no "message", as call reads it with optString.
        super(message);
    }
}
