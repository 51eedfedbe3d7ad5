package cn.m4399.operate.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The share config the SDK fetches ({@code /openapiv2/share.html}, params {@code device} and
 * {@code state}) for a signed-in player: the sheet's title, the channels of the link ("detail")
 * and picture ("pic") sections, each split into the game box's own ("4399") and the other apps'
 * ("other"), the share picture's URL on this server, the texts, and the opaque {@code config}
 * the game box gets as shareData. The picture itself is served at {@code /share/picture.png}.
 * The fields are the state a test changes.
 */
public final class Shares {

    /** The picture's path on this server. */
    public static final String PICTURE = "/share/picture.png";

    private static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put("feed", "动态");
        NAMES.put("group", "群组");
        NAMES.put("pm", "私信");
        NAMES.put("make", "生成图片");
        NAMES.put("save", "保存图片");
        NAMES.put("qq", "QQ好友");
        NAMES.put("qzone", "QQ空间");
        NAMES.put("wxhy", "微信好友");
        NAMES.put("wxpyq", "朋友圈");
    }

    private final ReplacementServer server;
    public String title = "分享给好友";
    /** The funcs of each section, as the SDK knows them. */
    public final List<String> detailBox = new ArrayList<>(Arrays.asList("feed", "group", "pm"));
    public final List<String> detailOther = new ArrayList<>(Arrays.asList("make", "qq", "qzone", "wxhy", "wxpyq"));
    public final List<String> picBox = new ArrayList<>(Arrays.asList("feed"));
    public final List<String> picOther = new ArrayList<>(Arrays.asList("save", "qq", "wxhy", "wxpyq"));
    /** The share picture: its size and RRGGBB colour. */
    public int picWidth = 48;
    public int picHeight = 64;
    public String picColor = "E8453C";
    /** The texts, by the keys the SDK reads. */
    public final Map<String, Object> texts = new LinkedHashMap<>();

    Shares(ReplacementServer server) {
        this.server = server;
        texts.put("not_gamebox", "请先安装游戏盒");
        texts.put("not_qq", "请先安装QQ");
        texts.put("not_qq_space", "请先安装QQ");
        texts.put("not_weixin", "请先安装微信");
        texts.put("save_success", "图片已保存到相册");
        texts.put("save_fail", "图片保存失败");
        texts.put("share_success", "分享成功");
        server.handle("/openapiv2/share.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return config(server.users().byState(request.param("state", "")));
            }
        });
        server.handle(PICTURE, new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) throws Exception {
                return ReplacementServer.Reply.bytes("image/png",
                        ReplacementServer.png(picWidth, picHeight, Integer.parseInt(picColor, 16)));
            }
        });
    }

    private ReplacementServer.Reply config(Users.Player player) {
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效，请重新登录", null);
        }
        Map<String, Object> share = new LinkedHashMap<>(texts);
        share.put("title", title);
        Map<String, Object> pic = section(picBox, picOther);
        pic.put("url", server.origin() + PICTURE);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", player.uid);
        data.put("title", title);
        data.put("picture", server.origin() + PICTURE);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("detail", section(detailBox, detailOther));
        result.put("pic", pic);
        result.put("share", share);
        result.put("config", ReplacementServer.toJson(data));
        return ReplacementServer.Reply.ok(result);
    }

    private static Map<String, Object> section(List<String> box, List<String> other) {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("4399", channels(box));
        section.put("other", channels(other));
        return section;
    }

    private static Map<String, Object> channels(List<String> funcs) {
        Map<String, Object> channels = new LinkedHashMap<>();
        for (String func : funcs) {
            Map<String, Object> channel = Games.map("name", NAMES.get(func));
            channel.put("func", func);
            channels.put(func, channel);
        }
        return channels;
    }
}
