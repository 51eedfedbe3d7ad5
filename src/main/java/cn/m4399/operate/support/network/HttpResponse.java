package cn.m4399.operate.support.network;

import java.util.Map;

/**
 * A raw HTTP response: status, body bytes and headers. Header names are looked up without regard
 * to case; a header sent several times holds its values joined with ", ".
 */
public class HttpResponse {

    /**
     * Read directly within the package; there is no getter for it.
     */
    final int status;
    private final byte[] body;
    private final Map<String, String> headers;

    HttpResponse(int status, byte[] body, Map<String, String> headers) {
        this.status = status;
        this.body = body;
        this.headers = headers;
    }

    /**
     * The body's bytes; empty, never null, when there is no body.
     */
    public byte[] getBody() {
        // The stored array itself is returned, so writing into it changes what later callers read.
        return body;
    }

    /**
     * The response headers by name, for example {@code get("Set-Cookie")}.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
