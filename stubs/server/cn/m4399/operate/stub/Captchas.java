package cn.m4399.operate.stub;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Slider captcha stand-in, part of the sign-in stand-in. A sign-in reply that asks for
 * verification opens a captcha session for its code ({@code captcha_sid}). For that session
 * {@code /openapiv2/captcha-new.html?sid=} makes a captcha: an id, a background PNG
 * ({@value #WIDTH} x {@value #HEIGHT}) with a gap at a random place and the block, a strip as tall
 * as the background holding the piece at the gap's height, both base64. The gap's place is kept for
 * that id; {@code /openapiv2/captcha-check.html?id=&offset=} passes an offset within
 * {@value #TOLERANCE} pixels of it with a ticket, and fails others; either way the captcha is
 * spent. A sign-in that carries a passed ticket answers the player ({@link #redeem(String)}).
 * {@code /openapiv2/text.html?key=} answers the texts the SDK loads by key.
 */
public final class Captchas {

    public static final int WIDTH = 544;
    public static final int HEIGHT = 272;
    public static final int PIECE = 80;
    public static final int TOLERANCE = 8;
    private static final Pattern TICKET = Pattern.compile("\"ticket\"\\s*:\\s*\"([^\"]*)\"");

    private final Random random = new Random();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    /** The texts by key. */
    public final Map<String, String> texts = new ConcurrentHashMap<>();
    private volatile Captcha latest;

    /**
     * A captcha and the place of its gap in the background.
     */
    public static final class Captcha {
        public final String id = UUID.randomUUID().toString();
        public final int x;
        public final int y;
        final String code;

        Captcha(int x, int y, String code) {
            this.x = x;
            this.y = y;
            this.code = code;
        }
    }

    Captchas(ReplacementServer server) {
        texts.put("sdk_captcha_captcha", "拖动滑块，完成安全验证");
        server.handle("/openapiv2/captcha-new.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
                return create(request.param("sid", ""));
            }
        });
        server.handle("/openapiv2/captcha-check.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                return check(captchas.remove(request.param("id", "")), request.param("offset", ""));
            }
        });
        server.handle("/openapiv2/text.html", new ReplacementServer.Handler() {
            @Override
            public ReplacementServer.Reply handle(ReplacementServer.Request request) {
                String key = request.param("key", "");
                String text = texts.get(key);
                return text == null ? ReplacementServer.Reply.json(404, "no text " + key, null)
                        : ReplacementServer.Reply.ok(result("key", key, "text", text));
            }
        });
    }

    /** The captcha made last, or null. */
    public Captcha latest() {
        return latest;
    }

    /** Open a captcha session for the sign-in {@code code}; its id goes in the sign-in reply. */
    String open(String code) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, code);
        return sid;
    }

    /**
     * The sign-in code whose captcha passed with the ticket in {@code captcha} (the JSON the SDK
     * sends), or null; a ticket counts once.
     */
    String redeem(String captcha) {
        Matcher ticket = TICKET.matcher(captcha == null ? "" : captcha);
        return ticket.find() ? tickets.remove(ticket.group(1)) : null;
    }

    private ReplacementServer.Reply create(String sid) throws IOException {
        String code = sessions.get(sid);
        if (code == null) {
            return ReplacementServer.Reply.json(403, "验证已失效，请重新登录", null);
        }
        Captcha captcha = new Captcha(PIECE + 56 + random.nextInt(WIDTH - 2 * PIECE - 112 + 1),
                10 + random.nextInt(HEIGHT - PIECE - 20), code);
        int[] background = new int[WIDTH * HEIGHT];
        int[] block = new int[PIECE * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int rgb = (60 + x * 150 / WIDTH) << 16 | (120 + y * 100 / HEIGHT) << 8 | (200 - x * 80 / WIDTH);
                int px = x - captcha.x;
                boolean inPiece = px >= 0 && px < PIECE && y >= captcha.y && y < captcha.y + PIECE;
                // The gap is the piece's place, shaded; the block holds the piece with a white rim.
                background[y * WIDTH + x] = 0xFF000000 | (inPiece ? (rgb >> 1) & 0x7F7F7F : rgb);
                if (inPiece) {
                    boolean rim = px < 3 || px >= PIECE - 3 || y < captcha.y + 3 || y >= captcha.y + PIECE - 3;
                    block[y * PIECE + px] = rim ? 0xFFFFFFFF : 0xFF000000 | rgb;
                }
            }
        }
        captchas.put(captcha.id, captcha);
        latest = captcha;
        Base64.Encoder base64 = Base64.getEncoder();
        return ReplacementServer.Reply.ok(result("id", captcha.id,
                "background", base64.encodeToString(ReplacementServer.png(WIDTH, HEIGHT, background)),
                "block", base64.encodeToString(ReplacementServer.png(PIECE, HEIGHT, block))));
    }

    private ReplacementServer.Reply check(Captcha captcha, String offset) {
        if (captcha == null) {
            return ReplacementServer.Reply.json(404, "验证码已失效", null);
        }
        if (!offset.matches("-?\\d{1,6}") || Math.abs(Integer.parseInt(offset) - captcha.x) > TOLERANCE) {
            return ReplacementServer.Reply.json(400, "验证未通过，请重试", null);
        }
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, captcha.code);
        return ReplacementServer.Reply.ok(result("ticket", ticket));
    }

    private static Map<String, Object> result(String... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return result;
    }
}
