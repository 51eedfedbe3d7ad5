package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * A parser that keeps the whole JSON body and accepts any JSON, so the caller checks the code
 * itself. Before a body is parsed, for example when the request failed, it holds an empty object.
 */
public class JsonResponse implements ResponseParser {

    /**
     * Starts as an empty object, so json() gives an object rather than null when no body was
     * parsed.
     */
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        // Always true, so every status reaches parse; the caller reads the code from json().
        return true;
    }

    @Override
    public void parse(JSONObject body) {
        json = body;
    }

    /**
     * The body.
     */
    public JSONObject json() {
        return json;
    }

    /**
     * The body; the same as {@link #json()}.
     */
    public JSONObject getJson() {
        return json();
    }
}
