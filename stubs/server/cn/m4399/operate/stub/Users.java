package cn.m4399.operate.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sign-in stand-in: a plain replacement for the sign-in service, which cannot be had here. It
 * keeps players in memory and answers the OAuth callback ({@code /openapi/oauth-callback.html})
 * with the player that belongs to the code in the URL, in the shape the SDK's OauthModel reads.
 * A test can mark a code as one that needs a sync (102), a web redirect (607) or a slider
 * verification (101, 103, 104; see {@link Captchas}) first.
 */
public final class Users {

    private final ReplacementServer server;
    private final Map<String, Player> byUid = new ConcurrentHashMap<>();
    private final Map<String, Player> byCode = new ConcurrentHashMap<>();
    private final Map<String, Integer> marks = new ConcurrentHashMap<>();

    /**
     * A player and the state the SDK reads of them.
     */
    public static final class Player {
        public final String uid;
        public final String username;
        public final String code;
        public String state;
        public String accessToken;
        public String phone = "";
        public int phoneBound;
        public int idCardState = 1;
        public int validateState;
        public boolean idCheckedReal = true;
        public boolean idCardEditable;

        Player(String uid, String username) {
            this.uid = uid;
            this.username = username;
            this.code = "code-" + uid;
            this.state = UUID.randomUUID().toString();
            this.accessToken = "token-" + UUID.randomUUID();
        }

        /** The fields of the player as the sign-in replies carry them. */
        public Map<String, Object> json() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("uid", uid);
            json.put("username", username);
            json.put("nick", username);
            json.put("state", state);
            json.put("access_token", accessToken);
            json.put("bindedphone", phone);
            json.put("phone_bound", phoneBound);
            json.put("account_type", "4399");
            json.put("id_checked", true);
            json.put("id_checked_real", idCheckedReal);
            json.put("idcard_state", idCardState);
            json.put("idcard_editable", idCardEditable);
            json.put("validateState", validateState);
            return json;
        }
    }

    Users(ReplacementServer server) {
        this.server = server;
        server.handle("/openapi/oauth-callback.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return callback(request);
            }
        });
    }

    /**
     * Add a player; their sign-in code is {@code code-<uid>}.
     */
    public synchronized Player add(String username) {
        Player player = new Player(String.valueOf(100000 + byUid.size() + 1), username);
        byUid.put(player.uid, player);
        byCode.put(player.code, player);
        return player;
    }

    /** The player whose session token is {@code state}, or null. */
    public Player byState(String state) {
        for (Player player : byUid.values()) {
            if (player.state.equals(state)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Make the next sign-in with {@code code} answer {@code reply} first: 102 (sync), 607 (the
     * sign-in moved to another page), or 101, 103, 104 (verify: answered with a captcha session,
     * and the user for 101, until a sign-in with {@code code} carries a {@code captcha} whose
     * ticket the captcha check passed).
     */
    public void mark(String code, int reply) {
        marks.put(code, reply);
    }

    private ReplacementServer.Reply callback(ReplacementServer.Request request) {
        String code = request.param("code", "");
        Player player = byCode.get(code);
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录授权码无效", null);
        }
        Integer mark = marks.remove(code);
        if (mark != null && (mark == 101 || mark == 103 || mark == 104)) {
            if (!code.equals(server.captchas().redeem(request.param("captcha")))) {
                marks.put(code, mark);
                ReplacementServer.Reply reply = ReplacementServer.Reply.json(mark, "请完成安全验证", null)
                        .put("captcha_sid", server.captchas().open(code));
                return mark == 101 ? reply.put("user", player.json()) : reply;
            }
            mark = null;
        }
        if (mark != null && mark == 607) {
            return ReplacementServer.Reply.json(607, "请重新登录", null)
                    .put("login_url", server.origin() + "/openapiv2/oauth.html?retry=1")
                    .put("login_url_backup", server.origin() + "/openapiv2/oauth.html?retry=2");
        }
        if (mark != null) {
            Map<String, Object> button = new LinkedHashMap<>();
            button.put("name", "同步");
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("title", "账号同步");
            config.put("content", "将游戏盒账号同步到本游戏");
            config.put("account", player.username);
            config.put("nickname", player.username);
            config.put("btn_ok", button);
            return ReplacementServer.Reply.json(mark, "需要同步账号", null).put("user", player.json())
                    .put("config", config);
        }
        ReplacementServer.Reply reply = ReplacementServer.Reply.json(200, "success", null);
        for (Map.Entry<String, Object> field : player.json().entrySet()) {
            reply.put(field.getKey(), field.getValue());
        }
        return reply;
    }
}
