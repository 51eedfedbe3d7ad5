package cn.m4399.operate.provider;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks the server for the newest notice to the current player: {@code {"code":200,"id":".."}},
 * the id empty when there is none.
 */
public class NoticeRequest {

    private static final String URL = "https://m.api.example/openapiv2/notice-newest.html";

    /**
     * Send the request; the callback hears the body.
     */
    public void send(ResultCallback<JsonResponse> callback) {
        // Only the address belongs to this class; the parameters come from newest.
        newest(URL, callback);
    }

    /**
     * Ask {@code url} for the newest item to the current player.
     */
    static void newest(String url, ResultCallback<JsonResponse> callback) {
        // Shared with MessageProvider. Each call reads the current user afresh, so the uid and
        // state sent are those at sending time.
        UserModel user = AppConfigs.get().currentUser();
        HttpClient.request().url(url)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("uid", user.uid)
                .param("state", user.state)
                .param("device", AppConfigs.get().deviceInfo())
                .execute(JsonResponse.class, callback);
    }
}
