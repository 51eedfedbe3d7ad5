package cn.m4399.operate.stub;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The replacement server's games: each registered game key has its ids and the config that the
 * SDK's init fetches ({@code /openapiv2/sdk-init.html}). Pages it names are on this server.
 */
public final class Games {

    private final ReplacementServer server;
    private final Map<String, Game> games = new ConcurrentHashMap<>();
    /** The purchases the SDK reported after the game box confirmed them: "gameKey/uid". */
    public final List<String> purchaseReports = new CopyOnWriteArrayList<>();

    /**
     * A game and the switches of its config.
     */
    public static final class Game {
        public final String key;
        public final String id;
        public final String clientId;
        public boolean restrictSwitch;
        public boolean serviceEnabled = true;
        public boolean verification = true;
        /** The game's activities: "type/id" to title. */
        public final Map<String, String> activities = new ConcurrentHashMap<>();
        /** The newest published build: version code, 0 for none, and name. */
        public int buildCode;
        public String buildName = "";

        Game(String key, int number) {
            this.key = key;
            this.id = String.valueOf(10000 + number);
            this.clientId = "c" + id;
        }
    }

    Games(ReplacementServer server) {
        this.server = server;
        server.handle("/openapiv2/sdk-init.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Game game = games.get(request.param("game_key", ""));
                return game == null ? ReplacementServer.Reply.json(404, "unknown game key", null)
                        : ReplacementServer.Reply.ok(config(game));
            }
        });
        server.handle("/openapiv2/upgrade-check.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Game game = games.get(request.param("game_key", ""));
                if (game == null) {
                    return ReplacementServer.Reply.json(404, "unknown game key", null);
                }
                if (game.buildCode == 0) {
                    return ReplacementServer.Reply.json(200, "no build published", null);
                }
                Map<String, Object> build = map("version_code", game.buildCode);
                build.put("version_name", game.buildName);
                build.put("description", "版本 " + game.buildName);
                build.put("url", server.origin() + "/download/game.apk?key=" + game.key + "&code=" + game.buildCode);
                return ReplacementServer.Reply.ok(build);
            }
        });
        server.handle("/openapiv2/activity-detail.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Game game = games.get(request.param("game_key", ""));
                String title = game == null ? null : game.activities.get(request.param("type", "") + "/" + request.param("id", ""));
                return ReplacementServer.Reply.bytes("text/html; charset=utf-8", ("<html><body><h1>"
                        + (title == null ? "活动不存在" : title) + "</h1></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8))
                        .status(title == null ? 404 : 200);
            }
        });
        server.handle("/download/game.apk", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Game game = games.get(request.param("key", ""));
                // The body served here is one line of UTF-8 text naming the game key and version
                // code, sent under the APK content type, so it is not an installable Android
                // package as a real APK download, which is a ZIP archive, would be; a client that
                // tries to install it will fail.
                return game == null || game.buildCode == 0 ? ReplacementServer.Reply.json(404, "no such package", null).status(404)
                        : ReplacementServer.Reply.bytes("application/vnd.android.package-archive",
                        ("package " + game.key + " " + game.buildCode).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        });
        server.handle("/openapiv2/pad-purchase-report.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                Game game = games.get(request.param("game_key", ""));
                if (game == null || request.param("uid", "").isEmpty()) {
                    return ReplacementServer.Reply.json(400, "unknown game or player", null);
                }
                purchaseReports.add(game.key + "/" + request.param("uid"));
                return ReplacementServer.Reply.ok(null);
            }
        });
    }

    /**
     * Publish a build of the game, which the upgrade check then offers.
     */
    public void publishBuild(String key, int versionCode, String versionName) {
        Game game = add(key);
        game.buildCode = versionCode;
        game.buildName = versionName;
    }

    /**
     * Register a game key, or give the one registered.
     */
    public synchronized Game add(String key) {
        Game game = games.get(key);
        if (game == null) {
            game = new Game(key, games.size() + 1);
            games.put(key, game);
        }
        return game;
    }

    private Map<String, Object> config(Game game) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("game", map("id", game.id));
        result.put("client", map("id", game.clientId));
        result.put("account", map("restrict_switch", game.restrictSwitch));
        result.put("circle", map("id", "circle" + game.id));
        Map<String, Object> service = map("enabled", game.serviceEnabled);
        service.put("url", server.origin() + "/service/index.html?game=" + game.id);
        service.put("config", game.serviceEnabled);
        result.put("service", service);
        result.put("coupon", map("url", server.origin() + "/coupon/index.html?game=" + game.id));
        result.put("user_center", map("url", server.origin() + "/usercenter/index.html?game=" + game.id));
        result.put("game_box", map("download_url", server.origin() + "/download/gamebox.apk"));
        Map<String, Object> verification = map("supported", game.verification);
        verification.put("url", server.origin() + "/realname/index.html?game=" + game.id);
        result.put("verification", verification);
        return result;
    }

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
