package cn.m4399.operate.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The pay pages' stand-in, beside the billing stand-in ({@link Billing}), whose orders it reads:
 * <ul>
 * <li>{@code /openapiv2/gbcoupon-payList.html?state=&money=}: the player's coupons (kept here,
 * added by {@link #addCoupon}) whose threshold the money reaches; an order naming one of them
 * spends it ({@link #redeem});</li>
 * <li>{@code /openapiv2/recharge-inquiry.html?order_id=&key=&state=}: the order's current state;</li>
 * <li>{@code /openapiv2/recharge-history.html?state=}: the player's orders, newest first;</li>
 * <li>{@code /openapiv2/recharge-help.html?game_key=}: the hotline and each of the game's channels
 * with its help text ({@link #helpTexts}, a general one for the others);</li>
 * <li>{@code /sdk_pay_notify.php?ac=captcha}: a PNG of four digits and a cookie naming them;
 * {@code ac=checkcap&captcha=&uid=&token=} with that cookie: {@code {"stat":"success"}} for the
 * digits and the player's token, else {@code {"stat":"error","msg":..}}; either way the captcha
 * is spent. A player marked by {@link #requireCaptcha} has youbi orders refused until one
 * passes.</li>
 * </ul>
 */
public final class PayCenter {

    /** Billing's code for a youbi order that needs a captcha first. */
    public static final int CAPTCHA_REQUIRED = 1001;
    static final String COOKIE = "PAYCAPTCHA";
    /** The digits 0-9 in a 3 x 5 font, a row of 3 bits each. */
    private static final int[][] FONT = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};
    private static final int SCALE = 4;

    private final ReplacementServer server;
    private final Random random = new Random();
    private final Map<String, List<Map<String, Object>>> coupons = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Set<String> captchaRequired = new HashSet<>();
    private final Map<String, Users.Player> captchaPlayers = new HashMap<>();
    private final Set<String> captchaPassed = new HashSet<>();
    private volatile String latestCaptcha;
    /** The help texts by channel id. */
    public final Map<String, String> helpTexts = new HashMap<>();
    /** The service hotline. */
    public String hotline = "400-000-0000";

    PayCenter(ReplacementServer server) {
        this.server = server;
        helpTexts.put("39", "在微信中完成支付后返回游戏，结果稍后到账。");
        helpTexts.put("54", "在支付宝中完成支付后返回游戏，结果稍后到账。");
        helpTexts.put("0", "游币余额不足时请先充值游币。");
        server.handle("/openapiv2/gbcoupon-payList.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return payList(request);
            }
        });
        server.handle("/openapiv2/recharge-inquiry.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return inquiry(request);
            }
        });
        server.handle("/openapiv2/recharge-history.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return history(request);
            }
        });
        server.handle("/openapiv2/recharge-help.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return help(request);
            }
        });
        server.handle("/sdk_pay_notify.php", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
                return "checkcap".equals(request.param("ac")) ? checkCaptcha(request) : captcha();
            }
        });
    }

    /**
     * Give the player a coupon: {@code amount} yuan off an order of at least {@code threshold}
     * yuan paid through one of the channels.
     */
    public synchronized void addCoupon(String uid, String mark, String name, int amount, int threshold, String... channels) {
        Map<String, Object> coupon = new LinkedHashMap<>();
        coupon.put("mark", mark);
        coupon.put("name", name);
        coupon.put("amount", amount);
        coupon.put("threshold", threshold);
        coupon.put("channels", Arrays.asList(channels));
        List<Map<String, Object>> list = coupons.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            coupons.put(uid, list);
        }
        list.add(coupon);
    }

    /** The player's youbi orders need a captcha until one passes. */
    public synchronized void requireCaptcha(String uid) {
        captchaRequired.add(uid);
    }

    /** The digits of the captcha made last, or null. */
    public String captchaCode() {
        return latestCaptcha;
    }

    /**
     * Whether the player's youbi order needs a captcha first; a passed captcha lets this order
     * through and lifts the need.
     */
    synchronized boolean wantsCaptcha(Users.Player player) {
        if (!captchaRequired.contains(player.uid)) {
            return false;
        }
        if (captchaPassed.remove(player.uid)) {
            captchaRequired.remove(player.uid);
            return false;
        }
        captchaPlayers.put(player.uid, player);
        return true;
    }

    /**
     * Spend the player's coupon {@code mark} on an order of the money through the channel.
     *
     * @return The coupon's amount; 0 when the player has no such coupon or it does not apply.
     */
    synchronized int redeem(String uid, String mark, String channel, int money) {
        List<Map<String, Object>> list = coupons.get(uid);
        for (Iterator<Map<String, Object>> it = list == null ? null : list.iterator(); it != null && it.hasNext(); ) {
            Map<String, Object> coupon = it.next();
            if (coupon.get("mark").equals(mark) && applies(coupon, money)
                    && ((List<?>) coupon.get("channels")).contains(channel)) {
                it.remove();
                return (Integer) coupon.get("amount");
            }
        }
        return 0;
    }

    private static boolean applies(Map<String, Object> coupon, int money) {
        return money >= (Integer) coupon.get("threshold");
    }

    private synchronized ReplacementServer.Reply payList(ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效", null);
        }
        int money = number(request.param("money", ""));
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> held = coupons.get(player.uid);
        for (int i = 0; held != null && i < held.size(); i++) {
            if (applies(held.get(i), money)) {
                list.add(held.get(i));
            }
        }
        return ReplacementServer.Reply.ok(list);
    }

    private ReplacementServer.Reply inquiry(ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效", null);
        }
        Billing.Order order = server.billing().order(request.param("order_id", ""));
        if (order == null || !order.uid.equals(player.uid) || !order.key.equals(request.param("key"))) {
            return ReplacementServer.Reply.json(404, "订单不存在", null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", order.status);
        result.put("message", message(order.status));
        return ReplacementServer.Reply.ok(result);
    }

    private ReplacementServer.Reply history(ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效", null);
        }
        List<Object> list = new ArrayList<>();
        for (Billing.Order order : server.billing().orders(player.uid)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("order_id", order.id);
            item.put("create_time", String.valueOf(order.created));
            item.put("payable", order.payable);
            item.put("state", order.status);
            list.add(item);
        }
        return ReplacementServer.Reply.ok(list);
    }

    private ReplacementServer.Reply help(ReplacementServer.Request request) {
        List<Object> list = new ArrayList<>();
        for (Billing.Channel channel : server.billing().channels(request.param("game_key", ""))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", channel.id);
            item.put("name", channel.title);
            String text = helpTexts.get(channel.id);
            item.put("content", text != null ? text : "支付遇到问题请联系客服。");
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hotline", hotline);
        result.put("channels", list);
        return ReplacementServer.Reply.ok(result);
    }

    private synchronized ReplacementServer.Reply captcha() throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        String id = UUID.randomUUID().toString();
        captchas.put(id, code);
        latestCaptcha = code;
        int w = (4 * 4) * SCALE + SCALE, h = 7 * SCALE;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xFFF4F4F4);
        for (int d = 0; d < 4; d++) {
            int[] rows = FONT[code.charAt(d) - '0'];
            for (int y = 0; y < 5 * SCALE; y++) {
                for (int x = 0; x < 3 * SCALE; x++) {
                    if ((rows[y / SCALE] >> (2 - x / SCALE) & 1) == 1) {
                        pixels[(y + SCALE) * w + SCALE + d * 4 * SCALE + x] = 0xFF333333;
                    }
                }
            }
        }
        return ReplacementServer.Reply.bytes("image/png", ReplacementServer.png(w, h, pixels)).cookie(COOKIE, id);
    }

    private synchronized ReplacementServer.Reply checkCaptcha(ReplacementServer.Request request) {
        String code = captchas.remove(String.valueOf(request.cookie(COOKIE)));
        Users.Player player = captchaPlayers.get(request.param("uid", ""));
        if (code == null || !code.equals(request.param("captcha", "").trim())) {
            return ReplacementServer.Reply.object().put("stat", "error").put("msg", "验证码错误，请重新输入");
        }
        if (player == null || !player.accessToken.equals(request.param("token"))) {
            return ReplacementServer.Reply.object().put("stat", "error").put("msg", "登录已失效");
        }
        captchaPassed.add(player.uid);
        return ReplacementServer.Reply.object().put("stat", "success");
    }

    private static String message(int status) {
        return status == 0 ? "支付成功，已到账" : status == 3 ? "支付未成功" : "订单待支付";
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
