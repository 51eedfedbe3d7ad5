package cn.m4399.operate.extension.ics;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Loads the customer-service entries (ICS) from the server, {@code {"code":200,"result":{key:
 * {"title","url"}}}}, and hands back the one asked for.
 */
public final class IcsEntryLoader {

    private static final String URL = "https://m.api.example/openapiv2/ics-entries.html";

    private IcsEntryLoader() {
    }

    /**
     * One customer-service entry: a page's title and address.
     */
    public static class Entry {
        /**
         * Both fields are "" when the entry lacks them, as they are read with optString.
         */
        public String title;
        public String url;
    }

    /**
     * Load the entry named {@code key}; the callback hears a failed result when the request fails
     * or the server has no such entry.
     */
    public static void load(Activity activity, final String key, final ResultCallback<Entry> callback) {
        HttpClient.request().url(URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("state", AppConfigs.get().currentUser().state)
                .param("device", AppConfigs.get().deviceInfo())
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        JSONObject entries = result.data().json().optJSONObject("result");
                        // A result without the key gives a null item, which is reported as a
                        // missing entry.
                        JSONObject item = entries == null ? null : entries.optJSONObject(key);
                        // Three failures end here: a failed request, a code other than 200, or no
                        // such entry.
                        if (!result.success() || result.code() != 200 || item == null) {
                            // A missing entry gets the local string. Other failures pass on the
                            // request's own message.
                            String message = result.success() && result.code() == 200
                                    ? ResourceHelper.getString("m4399_ope_ics_entry_missing") : result.message();
                            callback.onResult(new AlResult<Entry>(AlResult.FAILED, false, message));
                            return;
                        }
                        Entry entry = new Entry();
                        entry.title = item.optString("title");
                        entry.url = item.optString("url");
                        callback.onResult(new AlResult<>(AlResult.SUCCESS, true, result.message(), entry));
                    }
                });
    }
}
