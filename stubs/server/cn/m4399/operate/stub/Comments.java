package cn.m4399.operate.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The comment prompt's side of the replacement server: the prompt each game sets, answered to a
 * signed-in player ({@code /openapiv2/comment-config.html}: game_key, state), and whether the
 * player commented on the game in the game box ({@code /openapiv2/comment-check.html}: game_key,
 * state; {@code {"code":200,"result":{"commented":bool}}}). The box's comment page cannot run
 * here: a test says whether the player commented with {@link #commented}.
 */
public final class Comments {

    private final ReplacementServer server;
    private final Map<String, Prompt> prompts = new ConcurrentHashMap<>();
    private final Set<String> commented = ConcurrentHashMap.newKeySet();

    /**
     * A game's prompt; tests change its fields.
     */
    public static final class Prompt {
        public String content = "喜欢这款游戏吗？去游戏盒给我们评价吧！<a href=\"https://m.api.example/comment/rules.html\">评价规则</a>";
        public boolean closeVisible = true;
        public String top = "去评价";
        public String negative = "不再提示";
        public String positive = "再玩一会";
        public int times = 3;
        public int totalTimes = 3;
        public int cycle = 10;
        public String commentSuccess = "感谢你的评价！";
        public String unComment = "还没有评价哦";

        Map<String, Object> json() {
            Map<String, Object> buttons = new LinkedHashMap<>();
            buttons.put("top", Games.map("name", top));
            buttons.put("negative", Games.map("name", negative));
            buttons.put("positive", Games.map("name", positive));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("content", content);
            json.put("close_visible", closeVisible);
            json.put("buttons", buttons);
            json.put("times", times);
            json.put("total_times", totalTimes);
            json.put("cycle", cycle);
            json.put("comment_success", commentSuccess);
            json.put("un_comment", unComment);
            return json;
        }
    }

    Comments(ReplacementServer server) {
        this.server = server;
        server.handle("/openapiv2/comment-config.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                if (player(request) == null) {
                    return ReplacementServer.Reply.json(401, "登录已失效，请重新登录", null);
                }
                Prompt prompt = prompts.get(request.param("game_key", ""));
                return prompt == null ? ReplacementServer.Reply.json(404, "no comment prompt for the game", null)
                        : ReplacementServer.Reply.ok(prompt.json());
            }
        });
        server.handle("/openapiv2/comment-check.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Users.Player player = player(request);
                if (player == null) {
                    return ReplacementServer.Reply.json(401, "登录已失效，请重新登录", null);
                }
                boolean yes = commented.contains(request.param("game_key", "") + "/" + player.uid);
                return ReplacementServer.Reply.ok(Games.map("commented", yes));
            }
        });
    }

    private Users.Player player(ReplacementServer.Request request) {
        return server.users().byState(request.param("state", ""));
    }

    /**
     * The game's prompt, set with the defaults the first time.
     */
    public synchronized Prompt prompt(String gameKey) {
        Prompt prompt = prompts.get(gameKey);
        if (prompt == null) {
            prompt = new Prompt();
            prompts.put(gameKey, prompt);
        }
        return prompt;
    }

    /**
     * Say whether the player commented on the game, as the game box's comment page would.
     */
    public void commented(String gameKey, String uid, boolean yes) {
        if (yes) {
            commented.add(gameKey + "/" + uid);
        } else {
            commented.remove(gameKey + "/" + uid);
        }
    }
}
