/*
 * Runs HttpClient against a local ReplacementServer. SERVER_PROPERTY points requests at the
 * server's origin, and although the tests name other hosts, the path decides which handler
 * answers. Each request takes a callback, and the helpers idle the main looper until that callback
 * stores its result, also recording whether it ran on the main thread. The cases are a parsed
 * success, a refused code, a dead port, a non-JSON body, a raw response with headers, and an image
 * view filled from a URL.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.stub.ReplacementServer;
import cn.m4399.operate.stub.ReplacementServer.Reply;
import cn.m4399.operate.stub.ReplacementServer.Request;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private ReplacementServer server;
    /**
     * Set by await's callback; static because that callback lives in a static helper.
     */
    private static boolean onMain;

    /** Accepts code 200 only and keeps the "result" field. */
    private static class Echo implements ResponseParser {
        /**
         * The body's result object, which the echo handler fills with the request's parameters.
         */
        JSONObject result;

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            // Success depends only on the status code, so any code other than 200 makes the
            // request fail.
            return status == 200;
        }

        @Override
        public void parse(JSONObject body) {
            result = body.optJSONObject("result");
        }
    }

    @Before
    public void setUp() throws Exception {
        AppConfig.apply(new AppConfig.PageLaunchBuilder(RuntimeEnvironment.getApplication()));
        server = ReplacementServer.start();
        // Every request in a test goes to this origin; tearDown clears the property so that it
        // does not reach other tests.
        System.setProperty(HttpClient.SERVER_PROPERTY, server.origin());
        server.handle("/openapiv2/echo.html", new ReplacementServer.Handler() {
            @Override
            public Reply handle(Request r) {
                // Replies with the code the "code" parameter asks for (200 by default), the
                // message "echo <code>" and the parameters as the result, so one handler serves
                // both success and refusal.
                int code = Integer.parseInt(r.param("code", "200"));
                return Reply.json(code, "echo " + code, r.params());
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void parsedRequestDeliversParserOnMainThread() throws Exception {
        // Both q=1 from the URL query and the added name come back in result.
        AlResult<Echo> result = await(HttpClient.request().url("https://m.api.example/openapiv2/echo.html?q=1")
                .param("name", "张三"), Echo.class);
        assertTrue(result.success());
        assertEquals(200, result.code());
        assertEquals("张三", result.data().result.getString("name"));
        assertEquals("1", result.data().result.getString("q"));
        assertTrue(onMain);
    }

    @Test
    public void refusedBodyGivesItsCodeAndMessage() throws Exception {
        // Code 607 makes isSuccess false, and the result carries that code and the reply's
        // message.
        AlResult<Echo> result = await(HttpClient.instance().url("https://m.api.example/openapiv2/echo.html")
                .param("code", "607"), Echo.class);
        assertFalse(result.success());
        assertEquals(607, result.code());
        assertEquals("echo 607", result.message());
    }

    @Test
    public void closedPortGivesNoConnection() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // request cannot connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        AlResult<Echo> result = await(HttpClient.request().url("https://m.api.example/x.html"), Echo.class);
        assertEquals(AlResult.NETWORK_ERROR_NO_CONNECTION, result.code());
        assertFalse(result.message().isEmpty());
    }

    @Test
    public void nonJsonBodyGivesParseError() throws Exception {
        server.handle("/page.html", new ReplacementServer.Handler() {
            @Override
            public Reply handle(Request r) {
                // An HTML body cannot be read as JSON, so the result gets the parse-error code
                // instead of a server code.
                return Reply.bytes("text/html", "<html></html>".getBytes());
            }
        });
        AlResult<JsonResponse> result = await(HttpClient.request().url("https://m.api.example/page.html"),
                JsonResponse.class);
        assertEquals(AlResult.NETWORK_ERROR_PARSE_RESPONSE, result.code());
    }

    @Test
    public void rawRequestGivesBodyAndCookie() throws Exception {
        server.handle("/sdk_pay_notify.php", new ReplacementServer.Handler() {
            @Override
            public Reply handle(Request r) {
                // Echoes the ac parameter as raw bytes and sets a sid cookie, so the test can
                // check both the body and the Set-Cookie header.
                return Reply.bytes("application/octet-stream", r.param("ac").getBytes()).cookie("sid", "s1");
            }
        });
        final Object[] box = new Object[1];
        // execute returns the raw HttpResponse instead of a parsed type.
        HttpClient.getInstance().url("https://pay.sdk-vendor.example/sdk_pay_notify.php").param("ac", "captcha")
                .execute(new ResultCallback<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        box[0] = result;
                    }
                });
        idleUntil(box);
        HttpResponse response = ((AlResult<HttpResponse>) box[0]).data();
        assertEquals("captcha", new String(response.getBody()));
        assertEquals("sid=s1", (String) response.getHeaders().get("Set-Cookie"));
    }

    @Test
    public void imageUrlEndsInViewBitmap() throws Exception {
        final NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication());
        // The w and h asked for in the URL are checked against the size of the bitmap the view
        // ends up with.
        view.setImageUrl("https://img.example/stub/image.png?w=6&h=4&color=ff0000");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != null;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(6, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
    }

    private static <T extends ResponseParser> AlResult<T> await(HttpClient client, Class<T> type) throws Exception {
        // A one-slot array, because the anonymous callback may only capture effectively final
        // locals.
        final Object[] box = new Object[1];
        client.request(type, new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                onMain = Looper.myLooper() == Looper.getMainLooper();
                box[0] = result;
            }
        });
        idleUntil(box);
        return (AlResult<T>) box[0];
    }

    private static void idleUntil(final Object[] box) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box[0] != null;
            }
        });
    }

    /** Idles the main looper until done holds, for up to 5 s. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Each round sleeps 10 ms and then idles the main looper so posted callbacks run; the
        // final check still passes if done became true as time ran out, and otherwise fails with
        // "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }
}
