package cn.m4399.operate.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Billing stand-in: a plain replacement for the pay service, which cannot be had here. It keeps
 * each game's pay channels (with their maintenance state), each player's youbi balance and the
 * orders it created. An order stays unpaid (2): only a test's own call on this object
 * ({@link #markPaid}, {@link #markFailed}) settles it; nothing over HTTP can. Endpoints:
 * {@code /openapiv2/recharge-config.html} (the pay config), {@code recharge-order.html} (create an
 * order) and {@code recharge-order-status.html} (an order's state); each needs the player's
 * session state. An order takes off the coupon it names when {@link PayCenter} finds it usable, and
 * a youbi order is refused with {@value PayCenter#CAPTCHA_REQUIRED} while PayCenter wants a captcha
 * from the player.
 */
public final class Billing {

    private static final int PENDING = 2;
    private static final int PAID = 0;
    private static final int FAILED = 3;

    private final ReplacementServer server;
    private final Map<String, List<Channel>> channels = new ConcurrentHashMap<>();
    private final Map<String, Double> youbi = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private Order last;

    /**
     * A pay channel of a game. An app channel hands its orders to a pay app; a card channel needs
     * the card's serial and password.
     */
    public static final class Channel {
        public final String id;
        public final String title;
        final boolean app;
        final boolean card;
        public boolean maintained;
        /** Hands its orders to a WeChat mini-program (the reply's {@code mini_program}). */
        public boolean miniProgram;
        public String maintainMessage = "";
        public int min = 1;
        public int max;

        Channel(String id, String title, boolean app, boolean card) {
            this.id = id;
            this.title = title;
            this.app = app;
            this.card = card;
        }
    }

    /**
     * An order and what it was created with.
     */
    public static final class Order {
        public final String id;
        public final String key;
        public final String uid;
        public final String channel;
        public final int money;
        /** The request's parameters. */
        public final Map<String, String> params;
        /** When it was created, in ms. */
        public final long created = System.currentTimeMillis();
        /** The money to pay, the coupon's amount taken off. */
        public int payable;
        public int status = PENDING;

        Order(String id, String uid, String channel, int money, Map<String, String> params) {
            this.id = id;
            this.key = UUID.randomUUID().toString();
            this.uid = uid;
            this.channel = channel;
            this.money = money;
            this.params = params;
        }
    }

    Billing(ReplacementServer server) {
        this.server = server;
        server.handle("/openapiv2/recharge-config.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return config(request);
            }
        });
        server.handle("/openapiv2/recharge-order.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return create(request);
            }
        });
        server.handle("/openapiv2/recharge-order-status.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return state(request);
            }
        });
    }

    /**
     * The game's channels, in the order the pay page lists them; the defaults on first use.
     */
    public synchronized List<Channel> channels(String gameKey) {
        List<Channel> list = channels.get(gameKey);
        if (list == null) {
            list = new ArrayList<>();
            list.add(new Channel("39", "微信支付", true, false));
            list.add(new Channel("54", "支付宝", true, false));
            list.add(new Channel("160", "充值卡", false, true));
            list.add(new Channel("0", "游币", false, false));
            list.add(new Channel("161", "手机充值卡", false, true));
            channels.put(gameKey, list);
        }
        return list;
    }

    /** The game's channel of this id, or null. */
    public Channel channel(String gameKey, String id) {
        for (Channel channel : channels(gameKey)) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    /** Set the player's youbi balance (0 until set). */
    public void setYoubi(String uid, double balance) {
        youbi.put(uid, balance);
    }

    /** The order of this id, or null. */
    public Order order(String id) {
        return orders.get(id);
    }

    /** The player's orders, newest first. */
    public synchronized List<Order> orders(String uid) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.uid.equals(uid)) {
                list.add(order);
            }
        }
        Collections.sort(list, new Comparator<Order>() {
            @Override
            public int compare(Order a, Order b) {
                return b.id.compareTo(a.id);
            }
        });
        return list;
    }

    /** The order created last, or null. */
    public Order lastOrder() {
        return last;
    }

    /** The player paid the order. */
    public void markPaid(String orderId) {
        orders.get(orderId).status = PAID;
    }

    /** The order's payment failed. */
    public void markFailed(String orderId) {
        orders.get(orderId).status = FAILED;
    }

    private ReplacementServer.Reply config(ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效", null);
        }
        List<Object> list = new ArrayList<>();
        for (Channel channel : channels(request.param("game_key", ""))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", channel.id);
            item.put("title", channel.title);
            item.put("icon_url", server.origin() + "/stub/image.png?w=32&h=32");
            item.put("discount", "");
            item.put("maintained", channel.maintained);
            item.put("maintain_message", channel.maintainMessage);
            item.put("min", channel.min);
            item.put("max", channel.max);
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        Double balance = youbi.get(player.uid);
        result.put("youbi", balance == null ? 0 : balance);
        result.put("channels", list);
        return ReplacementServer.Reply.ok(result);
    }

    private ReplacementServer.Reply create(ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效", null);
        }
        Channel channel = channel(request.param("game_key", ""), request.param("channel", ""));
        int money;
        try {
            money = Integer.parseInt(request.param("money", ""));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (channel == null) {
            return ReplacementServer.Reply.json(400, "不支持的支付方式", null);
        }
        if (channel.maintained) {
            return ReplacementServer.Reply.json(403, channel.maintainMessage, null);
        }
        if (money < channel.min || (channel.max > 0 && money > channel.max)) {
            return ReplacementServer.Reply.json(400, "金额不在该支付方式的范围内", null);
        }
        if (channel.card && (request.param("kastr", "").isEmpty() || request.param("kapwd", "").isEmpty())) {
            return ReplacementServer.Reply.json(400, "请输入卡号和密码", null);
        }
        if ("0".equals(channel.id) && server.payCenter().wantsCaptcha(player)) {
            return ReplacementServer.Reply.json(PayCenter.CAPTCHA_REQUIRED, "请先输入验证码", null);
        }
        int coupon = server.payCenter().redeem(player.uid, request.param("coupon", ""), channel.id, money);
        Order order;
        synchronized (this) {
            order = new Order(String.format("PAY-%010d", orders.size() + 1), player.uid, channel.id, money,
                    new LinkedHashMap<>(request.params()));
            order.payable = Math.max(0, money - coupon);
            orders.put(order.id, order);
            last = order;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("order_id", order.id);
        result.put("key", order.key);
        result.put("status", order.status);
        result.put("payable", order.payable);
        result.put("coupon_amount", coupon);
        result.put("pay_url", channel.app ? "pay" + channel.id + "://order?order_id=" + order.id : "");
        result.put("mini_program", channel.miniProgram);
        return ReplacementServer.Reply.json(200, "订单已创建", result);
    }

    private ReplacementServer.Reply state(ReplacementServer.Request request) {
        Users.Player player = server.users().byState(request.param("state", ""));
        Order order = orders.get(request.param("order_id", ""));
        if (player == null) {
            return ReplacementServer.Reply.json(401, "登录已失效", null);
        }
        if (order == null || !order.uid.equals(player.uid) || !order.key.equals(request.param("key"))) {
            return ReplacementServer.Reply.json(404, "订单不存在", null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", order.status);
        result.put("message", order.status == PAID ? "支付成功" : order.status == FAILED ? "支付未成功" : "订单待支付");
        return ReplacementServer.Reply.ok(result);
    }
}
