package cn.m4399.operate.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user center's side of the replacement server: its pages ({@code /usercenter/index.html},
 * {@code /coupon/index.html}, which the init config names) and the notices and messages to
 * players, kept in memory with ids. {@code /openapiv2/notice-newest.html} and
 * {@code /openapiv2/message-newest.html} answer the newest one to the player whose uid and session
 * ({@code state}) are sent: {@code {"code":200,"id":"..","result":{"id","title"}}}, the id empty
 * when there is none.
 */
public final class UserCenter {

    private final ReplacementServer server;
    private final List<Item> notices = new ArrayList<>();
    private final List<Item> messages = new ArrayList<>();
    private int lastId;

    private static final class Item {
        final String id;
        final String uid;
        final String title;

        Item(String id, String uid, String title) {
            this.id = id;
            this.uid = uid;
            this.title = title;
        }
    }

    UserCenter(ReplacementServer server) {
        this.server = server;
        server.handle("/openapiv2/notice-newest.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return newest(notices, request);
            }
        });
        server.handle("/openapiv2/message-newest.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return newest(messages, request);
            }
        });
        server.handle("/usercenter/index.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return page("用户中心", request);
            }
        });
        server.handle("/coupon/index.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return page("我的优惠券", request);
            }
        });
    }

    /**
     * Send a notice to the player; gives its id.
     */
    public synchronized String notice(String uid, String title) {
        return add(notices, uid, title);
    }

    /**
     * Send a message to the player; gives its id.
     */
    public synchronized String message(String uid, String title) {
        return add(messages, uid, title);
    }

    private String add(List<Item> items, String uid, String title) {
        Item item = new Item(String.valueOf(++lastId), uid, title);
        items.add(item);
        return item.id;
    }

    private synchronized ReplacementServer.Reply newest(List<Item> items, ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null || !player.uid.equals(request.param("uid"))) {
            return ReplacementServer.Reply.json(401, "登录状态已失效", null);
        }
        Item newest = null;
        for (Item item : items) {
            if (item.uid.equals(player.uid)) {
                newest = item;
            }
        }
        if (newest == null) {
            return ReplacementServer.Reply.ok(null).put("id", "");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", newest.id);
        result.put("title", newest.title);
        return ReplacementServer.Reply.ok(result).put("id", newest.id);
    }

    /**
     * A page that tells the SDK it is ready; the SDK's web view does the rest.
     */
    private static ReplacementServer.Reply page(String title, ReplacementServer.Request request) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>game " + escape(request.param("game", "")) + "</p>"
                + "<script>window.onload=function(){if(window.opeNativeApi){opeNativeApi.ready();}};</script>"
                + "</body></html>";
        return ReplacementServer.Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
