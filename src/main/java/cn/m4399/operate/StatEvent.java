package cn.m4399.operate;

import cn.m4399.operate.support.Logger;

/**
 * A statistics event, filled fluently. No collector exists, so {@link #commit()} writes it to the
 * log.
 */
public class StatEvent {

    private final StringBuilder fields = new StringBuilder();

    private StatEvent field(String name, Object value) {
        // Each field gets a leading space and prints as name=value. A null prints as "null", and a
        // repeated field appears twice.
        fields.append(' ').append(name).append('=').append(value);
        return this;
    }

    /**
     * The event's name.
     */
    public StatEvent event(String event) {
        return field("event", event);
    }

    /** The page or request the event is about. */
    public StatEvent url(String url) {
        return field("url", url);
    }

    /** The result code. */
    public StatEvent code(int code) {
        return field("code", code);
    }

    /** The result message. */
    public StatEvent message(String message) {
        return field("message", message);
    }

    /** The web view's user agent. */
    public StatEvent userAgent(String userAgent) {
        return field("userAgent", userAgent);
    }

    /**
     * Report the event.
     */
    public void commit() {
        // The log line looks like "stat: event=account.switch code=3".
        Logger.info("stat:" + fields);
    }
}
