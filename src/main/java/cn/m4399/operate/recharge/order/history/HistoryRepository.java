package cn.m4399.operate.recharge.order.history;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The logged-in player's orders, newest first, as the server last listed them.
 */
public class HistoryRepository {
    static final String HISTORY_URL = "https://m.api.example/openapiv2/recharge-history.html";

    /**
     * Every id ever listed, never cleared. An id counts as new only the first time this repository
     * sees it.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Never null: empty until the first successful refresh.
     */
    private HistoryRecord[] records = new HistoryRecord[0];

    /**
     * Hears that the records were refreshed.
     */
    public interface RefreshCallback {
        /**
         * @param newlyCount The records not listed before; 0 when the request failed, the
         *                   records then being kept.
         */
        void onRefreshed(int newlyCount);
    }

    /**
     * Ask the server for the player's orders; the callback hears it on the main thread.
     */
    public void requestRecords(final RefreshCallback callback) {
        HttpClient.request().url(HISTORY_URL)
                .param("state", AppConfigs.get().currentUser().state)
                .execute(Records.class, new ResultCallback<Records>() {
                    @Override
                    public void onResult(AlResult<Records> result) {
                        int newly = 0;
                        if (result.success()) {
                            // A successful answer replaces the whole list, even with an empty one.
                            records = result.data().items.toArray(new HistoryRecord[0]);
                            for (HistoryRecord record : records) {
                                // An id listed twice in one answer counts once.
                                if (seen.add(record.orderId)) {
                                    newly++;
                                }
                            }
                        } else {
                            // On failure the last records are kept and 0 is reported.
                            Logger.warn("history: " + result.message());
                        }
                        // Called exactly once per request, whether it succeeded or not.
                        callback.onRefreshed(newly);
                    }
                });
    }

    /** The records as last listed. */
    public HistoryRecord[] getRecords() {
        return records;
    }

    /**
     * The orders: {@code {"result": [record...]}}, see {@link HistoryRecord}.
     */
    private static class Records implements ResponseParser {
        final List<HistoryRecord> items = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Only code 200 counts as success. Any other code takes the failure path.
            return code == 200;
        }

        @Override
        public void parse(JSONObject body) {
            JSONArray result = body.optJSONArray("result");
            // A missing "result" array gives an empty list, which still counts as success.
            for (int i = 0; result != null && i < result.length(); i++) {
                items.add(new HistoryRecord(result.optJSONObject(i)));
            }
        }
    }
}
