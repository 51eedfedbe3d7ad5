package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Checks a response body: an expected code under a key, and a data key that must be present.
 * {@code new JsonResultChecker().expect(200, "code").dataKey("result").check(body)}.
 */
public class JsonResultChecker {

    /**
     * Defaults to 0 but is checked only once expect has set a key.
     */
    private int code;
    private String codeKey;
    private String dataKey;

    /**
     * The body must hold {@code code} under {@code key}.
     */
    public JsonResultChecker expect(int code, String key) {
        this.code = code;
        this.codeKey = key;
        return this;
    }

    /**
     * The body must hold {@code key}.
     */
    public JsonResultChecker dataKey(String key) {
        this.dataKey = key;
        return this;
    }

    /**
     * True when the body meets every expectation set.
     */
    public boolean check(JSONObject body) {
        if (body == null) {
            return false;
        }
        // optInt reads a numeric string such as "200" as 200, so a quoted code passes as well.
        if (codeKey != null && (!body.has(codeKey) || body.optInt(codeKey) != code)) {
            return false;
        }
        // A key holding JSON null still counts as present.
        return dataKey == null || body.has(dataKey);
    }
}
