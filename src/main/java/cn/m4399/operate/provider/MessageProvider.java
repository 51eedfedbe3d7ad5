package cn.m4399.operate.provider;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.support.ResultCallback;

/**
 * Fetches the newest message to the current player: {@code {"code":200,"id":".."}}, the id empty
 * when there is none.
 */
public class MessageProvider {

    private static final String URL = "https://m.api.example/openapiv2/message-newest.html";

    /**
     * Fetch the message; the callback hears the body.
     */
    public void fetch(ResultCallback<JsonResponse> callback) {
        // Same request as the notice, with the same parameters; only the address differs.
        NoticeRequest.newest(URL, callback);
    }
}
