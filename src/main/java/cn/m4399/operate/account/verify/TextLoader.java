package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Texts the server supplies by key, such as the captcha's title.
 */
public final class TextLoader {

    private static final String URL = "https://m.api.example/openapiv2/text.html";

    private TextLoader() {
    }

    /**
     * Load the text of {@code key}. A success carries the server's text; when the server has none
     * or cannot be reached, a failure carries the local string {@code m4399_<key>} ("" if none).
     */
    public static void load(final String key, final ResultCallback<String> callback) {
        HttpClient.request().url(URL).param("key", key)
                .execute(Text.class, new ResultCallback<Text>() {
                    @Override
                    public void onResult(AlResult<Text> result) {
                        // A 200 reply with no result or an empty text counts as none; optString
                        // gives "" for a missing key.
                        if (result.success() && !TextUtils.isEmpty(result.data().text)) {
                            // The server's code and message are kept with its text.
                            callback.onResult(new AlResult<>(result.code(), true, result.message(), result.data().text));
                        } else {
                            // The failure still carries the local text as data, so a caller can
                            // show data either way. For example, key "captcha_title" reads
                            // "m4399_captcha_title".
                            callback.onResult(new AlResult<>(result.code(), false, result.message(),
                                    ResourceHelper.getString("m4399_" + key)));
                        }
                    }
                });
    }

    private static class Text implements ResponseParser {
        String text;

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            // Only status 200 counts; the body's contents are not checked here.
            return status == 200;
        }

        @Override
        public void parse(JSONObject body) {
            JSONObject result = body.optJSONObject("result");
            text = result == null ? null : result.optString("text");
        }
    }
}
