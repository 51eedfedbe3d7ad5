package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;

/**
 * The SDK's HTTP client. {@link #getInstance()}, {@link #instance()} and {@link #request()} each
 * start a new request; {@link #url}, {@link #params}, {@link #param} and {@link #header} fill it,
 * and one of the execute/request methods sends it.
 * <p/>
 * A request with parameters is a POST of a urlencoded form; one without is a GET. Either way the
 * URL's own query is sent as written. The work runs on a background executor and every callback
 * runs on the main thread. Failures carry AlResult's network codes: 184 no connection, 187
 * timeout, 186 server error (HTTP 5xx), 185 a body that is not JSON, 183 any other I/O failure,
 * 182 a bad URL, a parser that cannot be created or an HTTP 4xx on a raw request.
 * <p/>
 * When the JVM system property {@value #SERVER_PROPERTY} is set (for example
 * {@code http://127.0.0.1:18399}), every request goes to that origin with the URL's own path and
 * query. Without it the URL is used as written.
 */
public final class HttpClient {

    /**
     * The system property naming the origin every request is sent to.
     */
    public static final String SERVER_PROPERTY = "operate.server";

    /**
     * Connect and read timeouts in milliseconds; the read timeout bounds each read, not the whole
     * response. Either one running out gives 187.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * A cached pool starts a thread per concurrent request and reuses idle ones; daemon threads do
     * not keep the process from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "m4399-http");
                    t.setDaemon(true);
                    return t;
                }
            });

    private String url;
    /**
     * Insertion order is kept, so form fields go out in the order added; a repeated key keeps its
     * first place and its last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    private HttpClient() {
    }

    /**
     * A new request.
     */
    public static HttpClient getInstance() {
        return new HttpClient();
    }

    /**
     * A new request; the same as {@link #getInstance()}.
     */
    public static HttpClient instance() {
        return getInstance();
    }

    /**
     * A new request; the same as {@link #getInstance()}.
     */
    public static HttpClient request() {
        return getInstance();
    }

    /**
     * The URL to request, as the SDK names it.
     */
    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Add form parameters; a null map adds none.
     */
    public HttpClient params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    /**
     * Add one form parameter.
     */
    public HttpClient param(String key, String value) {
        // A null value is sent as an empty one.
        params.put(key, value);
        return this;
    }

    /**
     * Add a request header; a null value is not sent.
     */
    public HttpClient header(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * Send the request and hand the JSON body to a new parser of {@code type}. A body the parser
     * accepts gives a success with the body's code (else the HTTP status), message and the parsed
     * parser; one it refuses gives a failure with the body's code and message. The parser is the
     * result's data in both cases, and on a network failure too when it could be created.
     */
    public <T extends ResponseParser> void request(final Class<T> type, final ResultCallback<T> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The exchange and the parsing run on the worker thread; only the callback moves
                // to the main thread.
                deliver(callback, parsed(type));
            }
        });
    }

    /**
     * The same as {@link #request(Class, ResultCallback)}.
     */
    public <T extends ResponseParser> void execute(Class<T> type, ResultCallback<T> callback) {
        request(type, callback);
    }

    /**
     * Send the request and hand back the raw response; its code is the HTTP status.
     */
    public void execute(final ResultCallback<HttpResponse> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                AlResult<HttpResponse> result;
                try {
                    HttpResponse response = perform();
                    // Only 4xx reaches the failure branch, since perform throws on 5xx; the
                    // response with its body is still the data. Other statuses are a success whose
                    // code is the status.
                    result = response.status >= 400
                            ? HttpClient.<HttpResponse>failure(AlResult.NETWORK_ERROR_CLIENT_ERROR, response)
                            : new AlResult<>(response.status, true, "", response);
                } catch (Failure e) {
                    // A network failure carries no response.
                    result = failure(e.code, null);
                }
                deliver(callback, result);
            }
        });
    }

    private <T extends ResponseParser> AlResult<T> parsed(Class<T> type) {
        T parser;
        try {
            // A parser without a no-arg constructor fails with 182 and null data, and nothing is
            // sent.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            parser = constructor.newInstance();
        } catch (Exception e) {
            Logger.logException(e);
            return failure(AlResult.NETWORK_ERROR_CLIENT_ERROR, null);
        }
        try {
            HttpResponse response = perform();
            // Decoded as UTF-8 whatever the response's charset; an empty body fails as 185. A 4xx
            // body is judged like any other.
            JSONObject json = new JSONObject(new String(response.getBody(), "UTF-8"));
            // Example: {"code":0} gives 0; a body without "code" on HTTP 200 gives 200.
            int code = json.optInt("code", response.status);
            // "message" wins over "msg"; neither gives "".
            String message = json.optString("message", json.optString("msg", ""));
            // isSuccess comes first, so parse runs only on accepted bodies and a refused parser is
            // left unparsed.
            if (!parser.isSuccess(code, json)) {
                return new AlResult<>(code, false, message, parser);
            }
            parser.parse(json);
            return new AlResult<>(code, true, message, parser);
        } catch (Failure e) {
            return failure(e.code, parser);
        } catch (JSONException | IOException | RuntimeException e) {
            // Not JSON, or a parser that cannot read it.
            Logger.logException(e);
            return failure(AlResult.NETWORK_ERROR_PARSE_RESPONSE, parser);
        }
    }

    /**
     * Send the request on the calling thread, for callers already off the main thread. An HTTP
     * 5xx is a failure; any other status comes back with its body. A failure throws an exception
     * whose message names its network code.
     */
    public HttpResponse perform() throws Failure {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target(url)).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // Any parameter makes this a POST; with none it is a GET of the URL as given.
            if (!params.isEmpty()) {
                byte[] form = encode(params).getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type given through
                // header.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form);
                out.close();
            }
            // This sends the request and waits for the status.
            int status = conn.getResponseCode();
            Logger.debug("HTTP %s %s: %d", conn.getRequestMethod(), conn.getURL(), status);
            // A 5xx fails before its body is read, so the body is not kept.
            if (status >= 500) {
                throw new Failure(AlResult.NETWORK_ERROR_SERVER_ERROR);
            }
            // HttpURLConnection gives a 4xx body only through the error stream, which can be null
            // and then reads as an empty body.
            byte[] body = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new HttpResponse(status, body, headersOf(conn));
        } catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
            throw new Failure(AlResult.NETWORK_ERROR_NO_CONNECTION);
        } catch (SocketTimeoutException e) {
            throw new Failure(AlResult.NETWORK_ERROR_TIMEOUT);
        } catch (MalformedURLException | IllegalArgumentException e) {
            Logger.logException(e);
            throw new Failure(AlResult.NETWORK_ERROR_CLIENT_ERROR);
        } catch (IOException e) {
            Logger.logException(e);
            throw new Failure(AlResult.NETWORK_ERROR_ERROR_NETWORK);
        } finally {
            if (conn != null) {
                // The body is already in memory, so disconnecting here, on every path, loses
                // nothing.
                conn.disconnect();
            }
        }
    }

    /**
     * The URL sent to: the {@value #SERVER_PROPERTY} origin with the URL's path and query when the
     * property is set, else the URL itself.
     */
    static String target(String url) throws MalformedURLException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        String file = new URL(url).getFile();
        // Trailing slashes of the origin are dropped so the path's own slash is not doubled; an
        // empty path becomes "/".
        return server.replaceAll("/+$", "") + (file.isEmpty() ? "/" : file);
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = p.getValue() == null ? "" : p.getValue();
            // Form encoding: a space becomes '+' and '&' becomes %26, so "a b&c" is sent as
            // a+b%26c.
            sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    private static Map<String, String> headersOf(HttpURLConnection conn) {
        // Case-insensitive, so "content-type" finds "Content-Type".
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
            // The null key holds the status line, which is not a header.
            if (h.getKey() != null) {
                StringBuilder sb = new StringBuilder();
                for (String v : h.getValue()) {
                    // Repeated headers are joined with ", ": two Set-Cookie values a=1 and b=2
                    // give "a=1, b=2".
                    sb.append(sb.length() > 0 ? ", " : "").append(v);
                }
                map.put(h.getKey(), sb.toString());
            }
        }
        return map;
    }

    /**
     * A failed result with a network code and its message from the string resources.
     */
    static <T> AlResult<T> failure(int code, T data) {
        String name;
        switch (code) {
            case AlResult.NETWORK_ERROR_NO_CONNECTION:
                name = "m4399_network_error_no_connection";
                break;
            case AlResult.NETWORK_ERROR_TIMEOUT:
                name = "m4399_network_error_timeout";
                break;
            case AlResult.NETWORK_ERROR_SERVER_ERROR:
                name = "m4399_network_error_server";
                break;
            case AlResult.NETWORK_ERROR_PARSE_RESPONSE:
                name = "m4399_network_error_parse";
                break;
            case AlResult.NETWORK_ERROR_CLIENT_ERROR:
                name = "m4399_network_error_client";
                break;
            // 183 and any unknown code share the generic network message.
            default:
                name = "m4399_network_error_network";
        }
        // Without ResourceHelper.init the message is "".
        return new AlResult<>(code, false, ResourceHelper.getString(name), data);
    }

    static void runInBackground(Runnable job) {
        EXECUTOR.execute(job);
    }

    static void runOnMain(Runnable job) {
        // Jobs run on the main thread in the order they were posted.
        new Handler(Looper.getMainLooper()).post(job);
    }

    private static <T> void deliver(final ResultCallback<T> callback, final AlResult<T> result) {
        // Without a callback the request still runs; its result is dropped.
        if (callback == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * A request that failed, with its network code.
     */
    public static final class Failure extends Exception {
        /**
         * One of AlResult's network codes.
         */
        final int code;

        Failure(int code) {
            super("network error " + code);
            this.code = code;
        }
    }
}
