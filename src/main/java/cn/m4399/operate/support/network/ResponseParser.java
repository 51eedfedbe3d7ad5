package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Turns a JSON response into a result. {@link HttpClient} creates one by reflection through its
 * no-arg constructor (package-private and private nested classes are fine), asks
 * {@link #isSuccess(int, JSONObject)} and, when that holds, calls {@link #parse(JSONObject)}.
 */
public interface ResponseParser {

    /**
     * Whether the response is a success.
     *
     * @param status The body's "code" when it has one, else the HTTP status.
     * @param body   The whole JSON body.
     */
    boolean isSuccess(int status, JSONObject body);

    /**
     * Read the fields of a successful response.
     *
     * @param body The whole JSON body.
     */
    void parse(JSONObject body);
}
