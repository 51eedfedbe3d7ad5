package cn.m4399.operate.stub;

import java.util.HashMap;
import java.util.Map;

/**
 * One-key sign-in stand-in: a plain replacement for the sign-in service's carrier login, which
 * cannot be had here. {@code /openapiv2/onekey-login.html} takes the {@code access_code} the
 * carrier pre-login stand-in (stubs/carrier) gives, {@code wo-<number>}, and answers the player of
 * that number, in the OAuth callback's shape; the first login of a number adds its player to
 * {@link Users}, with the number bound.
 */
public final class OneKeyLogins {

    private final ReplacementServer server;
    private final Map<String, Users.Player> byNumber = new HashMap<>();

    OneKeyLogins(ReplacementServer server) {
        this.server = server;
        server.handle("/openapiv2/onekey-login.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return exchange(request.param("access_code", ""));
            }
        });
    }

    private ReplacementServer.Reply exchange(String accessCode) {
        if (!accessCode.matches("wo-\\d{7,}")) {
            return ReplacementServer.Reply.json(401, "一键登录授权码无效", null);
        }
        String number = accessCode.substring(3);
        Users.Player player = byNumber.get(number);
        if (player == null) {
            player = server.users().add("手机用户" + number.substring(number.length() - 4));
            player.phone = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
            player.phoneBound = 1;
            byNumber.put(number, player);
        }
        ReplacementServer.Reply reply = ReplacementServer.Reply.json(200, "success", null);
        for (Map.Entry<String, Object> field : player.json().entrySet()) {
            reply.put(field.getKey(), field.getValue());
        }
        return reply;
    }
}
