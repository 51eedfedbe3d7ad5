package cn.m4399.operate.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The customer-service side of the replacement server. {@code /openapiv2/ics-entries.html} answers
 * the customer-service entries (key to title and page URL, the game key added to the URL's query):
 * {@code {"code":200,"result":{"complaintAdd":{"title","url"}}}}. {@code /openapiv2/conf.html} with
 * {@code func=customer} answers the desk for the player whose session ({@code state}) is sent:
 * {@code {"code":200,"customer":{"enter_url","config":{"uid","device"}}}}, without {@code customer}
 * while {@link #desk} is off. The pages themselves are web pages, not served here.
 */
public final class CustomerService {

    private final ReplacementServer server;
    /** The entries by key: {title, url}; a URL that starts with "/" is on this server. */
    public final Map<String, String[]> entries = new LinkedHashMap<>();
    /** Whether the desk is open, so conf.html names it. */
    public boolean desk = true;

    CustomerService(ReplacementServer server) {
        this.server = server;
        entries.put("complaintAdd", new String[]{"投诉建议", "/ics/complaint.html"});
        server.handle("/openapiv2/ics-entries.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return entries(request.param("game_key", ""));
            }
        });
        server.handle("/openapiv2/conf.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return conf(request);
            }
        });
    }

    private ReplacementServer.Reply entries(String gameKey) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : entries.entrySet()) {
            String url = entry.getValue()[1];
            Map<String, Object> item = Games.map("title", entry.getValue()[0]);
            item.put("url", (url.startsWith("/") ? server.origin() + url : url) + "?game_key=" + gameKey);
            result.put(entry.getKey(), item);
        }
        return ReplacementServer.Reply.ok(result);
    }

    private ReplacementServer.Reply conf(ReplacementServer.Request request) {
        if (!"customer".equals(request.param("func", ""))) {
            return ReplacementServer.Reply.json(400, "unknown func", null);
        }
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录状态已失效", null);
        }
        ReplacementServer.Reply reply = ReplacementServer.Reply.ok(null);
        if (desk) {
            Map<String, Object> config = Games.map("uid", player.uid);
            config.put("device", request.param("device", ""));
            Map<String, Object> customer = Games.map("enter_url", server.origin() + "/service/desk.html");
            customer.put("config", config);
            reply.put("customer", customer);
        }
        return reply;
    }
}
