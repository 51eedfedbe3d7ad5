package cn.m4399.operate.stub;

import java.util.Map;

/**
 * The players' profiles, beside the sign-in stand-in: the user reload the SDK fetches
 * ({@code /openapiv2/user-info.html}: the player for the login token {@code state}, with their
 * current real-name and phone state), and the changes the real-name and bind-phone pages would
 * make, which a test makes in their place with {@link #verify} and {@link #bindPhone}.
 */
public final class Profiles {

    private final ReplacementServer server;

    Profiles(ReplacementServer server) {
        this.server = server;
        server.handle("/openapiv2/user-info.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return reload(request.param("state", ""));
            }
        });
    }

    /**
     * Set the real-name state of the player with {@code state}, as the real-name page would:
     * verified, or no verified real name.
     */
    public Users.Player verify(String state, boolean verified) {
        Users.Player player = server.users().byState(state);
        player.idCardState = verified ? 1 : 0;
        player.idCheckedReal = verified;
        player.validateState = 0;
        return player;
    }

    /**
     * Bind {@code phone} (as the server shows it, masked) to the player with {@code state}, as the
     * bind-phone page would.
     */
    public Users.Player bindPhone(String state, String phone) {
        Users.Player player = server.users().byState(state);
        player.phone = phone;
        player.phoneBound = 1;
        return player;
    }

    private ReplacementServer.Reply reload(String state) {
        Users.Player player = server.users().byState(state);
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效，请重新登录", null);
        }
        ReplacementServer.Reply reply = ReplacementServer.Reply.json(200, "success", null);
        for (Map.Entry<String, Object> field : player.json().entrySet()) {
            reply.put(field.getKey(), field.getValue());
        }
        return reply;
    }
}
