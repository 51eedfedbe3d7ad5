package cn.m4399.operate.cloud.archive;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.network.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The archive service's calls. Each one blocks, so they run off the main thread (ApiCloudArchive's
 * pool). A refusal from the server throws {@link CloudArchiveResponseFailedException} with the
 * server's message; a network failure or an answer that cannot be read throws its own exception.
 */
public class ArchiveService {
    private static final String INIT_URL = "https://m.api.example/openapiv2/archive-init.html";
    private static final String SAVE_URL = "https://m.api.example/openapiv2/archive-save.html";
    private static final String GET_URL = "https://m.api.example/openapiv2/archive-get.html";
    private static final String LIST_URL = "https://m.api.example/openapiv2/archive-list.html";

    /**
     * Volatile because init runs on a pool thread while isAvailable may be read on another.
     * Nothing shown resets it, so it stays true once set.
     */
    private volatile boolean available;

    /**
     * Open the game's cloud archive for the role {@code roleName}.
     */
    public void init(String roleName) throws Exception {
        call(HttpClient.request().url(INIT_URL).param("game_key", gameKey()).param("role", roleName));
        // Reached only when the server answered with code 200. A throw above leaves the flag as it
        // was.
        available = true;
    }

    /**
     * Whether init succeeded.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * The archive {@code id} of {@code user}, with its content.
     */
    public Archive load(CloudArchiveUser user, int id) throws Exception {
        JSONObject json = call(request(GET_URL, user).param("id", String.valueOf(id)));
        return archive(json.getJSONObject("result"));
    }

    /**
     * The archives of {@code user}, without their content.
     */
    public List<Archive> list(CloudArchiveUser user) throws Exception {
        // "result" must be an array, or getJSONArray throws. An empty array gives an empty list.
        JSONArray items = call(request(LIST_URL, user)).getJSONArray("result");
        List<Archive> archives = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            archives.add(archive(items.getJSONObject(i)));
        }
        return archives;
    }

    /**
     * Store {@code archive} for {@code user} under its id, replacing the one there.
     */
    public void save(CloudArchiveUser user, Archive archive) throws Exception {
        call(request(SAVE_URL, user).param("id", String.valueOf(archive.getId()))
                .param("title", archive.getTitle()).param("content", archive.getContent()));
    }

    private static String gameKey() {
        return OperateCenter.getInstance().getConfig().getGameKey();
    }

    private static HttpClient request(String url, CloudArchiveUser user) {
        return HttpClient.request().url(url).param("game_key", gameKey()).param("uid", user.uid)
                .param("state", user.state).param("level", user.level);
    }

    private static JSONObject call(HttpClient request) throws Exception {
        // The body is read as UTF-8. A body that is not JSON throws from the constructor.
        JSONObject json = new JSONObject(new String(request.perform().getBody(), "UTF-8"));
        // A missing or non-numeric "code" reads as 0, so such an answer counts as a refusal. Its
        // message is then "".
        if (json.optInt("code") != 200) {
            throw new CloudArchiveResponseFailedException(json.optString("message"));
        }
        return json;
    }

    private static Archive archive(JSONObject json) {
        // has("content") keeps list entries, which carry no content, as null rather than "". A
        // missing id or update_time reads as 0.
        Archive archive = new Archive(json.optInt("id"), json.optString("title"),
                json.has("content") ? json.optString("content") : null);
        archive.setUpdateTime(json.optLong("update_time"));
        return archive;
    }
}
