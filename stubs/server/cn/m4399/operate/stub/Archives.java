package cn.m4399.operate.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The replacement server's cloud archive: init opens a game's archive for a role; save, get and
 * list work on the archives of the player whose login state the request carries, per game and
 * archive id, kept in memory. A request without a valid state, for a game not opened, or for an
 * archive id the player has not saved is refused with a message.
 */
public final class Archives {

    /** The role each game opened its archive for, by game key. */
    private final Map<String, String> roles = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, Map<String, Object>>> archives = new ConcurrentHashMap<>();

    Archives(ReplacementServer server) {
        server.handle("/openapiv2/archive-init.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                String game = request.param("game_key", "");
                String role = request.param("role", "");
                if (game.isEmpty() || role.isEmpty()) {
                    return ReplacementServer.Reply.json(400, "缺少游戏或角色", null);
                }
                roles.put(game, role);
                Map<String, Object> result = Games.map("game_key", game);
                result.put("role", role);
                return ReplacementServer.Reply.ok(result);
            }
        });
        final Users users = server.users();
        ReplacementServer.Handler handler = new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Users.Player player = users.byState(request.param("state", ""));
                if (player == null || !player.uid.equals(request.param("uid"))) {
                    return ReplacementServer.Reply.json(401, "请先登录", null);
                }
                String game = request.param("game_key", "");
                if (!roles.containsKey(game)) {
                    return ReplacementServer.Reply.json(403, "云存档未初始化", null);
                }
                String key = game + "/" + player.uid;
                if (!archives.containsKey(key)) {
                    archives.put(key, new TreeMap<Integer, Map<String, Object>>());
                }
                return answer(request, archives.get(key));
            }
        };
        server.handle("/openapiv2/archive-save.html", handler);
        server.handle("/openapiv2/archive-get.html", handler);
        server.handle("/openapiv2/archive-list.html", handler);
    }

    private static ReplacementServer.Reply answer(ReplacementServer.Request request, Map<Integer, Map<String, Object>> mine) {
        if (request.path().endsWith("list.html")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> archive : mine.values()) {
                Map<String, Object> item = new LinkedHashMap<>(archive);
                item.remove("content");
                list.add(item);
            }
            return ReplacementServer.Reply.ok(list);
        }
        int id;
        try {
            id = Integer.parseInt(request.param("id", ""));
        } catch (NumberFormatException e) {
            return ReplacementServer.Reply.json(400, "存档编号无效", null);
        }
        if (request.path().endsWith("save.html")) {
            Map<String, Object> archive = Games.map("id", id);
            archive.put("title", request.param("title", ""));
            archive.put("content", request.param("content", ""));
            archive.put("update_time", System.currentTimeMillis());
            mine.put(id, archive);
            return ReplacementServer.Reply.ok(null);
        }
        Map<String, Object> archive = mine.get(id);
        return archive == null ? ReplacementServer.Reply.json(404, "存档 " + id + " 不存在", null)
                : ReplacementServer.Reply.ok(archive);
    }
}
