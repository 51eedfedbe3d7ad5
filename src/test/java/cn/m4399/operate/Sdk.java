package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.component.OperateActivity;

import cn.m4399.operate.stub.ReplacementServer;
import cn.m4399.operate.stub.Users;
import cn.m4399.operate.support.ResourceHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the replacement server, a game activity and an inited SDK.
 */
public final class Sdk {

    /**
     * Registered on the replacement server by init() before the config naming it is set.
     */
    public static final String GAME_KEY = "test-game-key";
    private static ReplacementServer server;

    private Sdk() {
    }

    /** The replacement server, started once, with the SDK pointed at it. */
    public static synchronized ReplacementServer server() throws Exception {
        if (server == null) {
            server = ReplacementServer.start();
        }
        System.setProperty("operate.server", server.origin());
        return server;
    }

    /** A game activity in front. */
    public static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Run the main looper until {@code ref} holds a value, for at most 10 s. */
    public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no callback in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return ref.get();
    }

    /** Install the game box at {@code version}. */
    public static void installGameBox(String version) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        box.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    /** Run the main looper for {@code millis} of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The next SDK page started, shown. Robolectric records every started activity app-wide, so
     * intents to other apps on the way are passed over.
     */
    public static OperateActivity page(Activity from) throws InterruptedException {
        // Each round takes the next recorded start, so intents passed over here are gone for later
        // callers. Each round also advances the looper clock 10 ms.
        AtomicReference<Intent> started = new AtomicReference<>();
        long end = System.currentTimeMillis() + 10000;
        while ((started.get() == null) && System.currentTimeMillis() < end) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(OperateActivity.class.getName())) {
                started.set(next);
            }
            idle(10);
        }
        // If no SDK page turned up in 10 s, await waits its own 10 s on the still-empty reference
        // and then fails.
        return Robolectric.buildActivity(OperateActivity.class, await(started)).setup().get();
    }

    /**
     * Answer the purchase check on {@code page} as the game box does: the extra {@code result},
     * with the report URL and uid when it is 3 (bought).
     */
    public static void answerCheck(OperateActivity page, int result) {
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", result)
                .putExtra("report_url", "https://m.api.example/openapiv2/pad-purchase-report.html")
                .putExtra("uid", "box-uid"));
        idle(3000);
    }

    /** An init listener that records the switches and the logout the game hears. */
    public static class Events implements OperateCenter.OnInitGlobalListener {
        public final List<User> switched = new ArrayList<>();
        public Boolean logout;

        /**
         * Init is answered through Sdk.init's own listener, so this one is never called from
         * there.
         */
        @Override
        public void onInitFinished(boolean ok, User user) {
        }

        @Override
        public void onSwitchUserAccountFinished(boolean ok, User user) {
            switched.add(user);
        }

        @Override
        public void onUserAccountLogout(boolean ok) {
            logout = ok;
        }
    }

    /** What a login listener heard. */
    public static final class Login implements OperateCenter.OnLoginFinishedListener {
        public final AtomicReference<Login> done = new AtomicReference<>();
        public boolean ok;
        public int code;
        public User user;

        /**
         * done is set last. Its write publishes ok, code and user to the thread that sees it.
         */
        @Override
        public void onLoginFinished(boolean ok, int code, User user) {
            this.ok = ok;
            this.code = code;
            this.user = user;
            done.set(this);
        }
    }

    /** The sign-in page navigates to the OAuth callback with {@code code}. */
    public static void signIn(OperateActivity page, String code) {
        WebView web = page.findViewById(ResourceHelper.id("m4399_native_webview"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.4399api.com/openapi/oauth-callback.html?code=" + code);
    }

    /** Log a new player named {@code username} in through the web sign-in page. */
    public static Login login(Activity game, String username) throws Exception {
        Users.Player player = server().users().add(username);
        Login login = new Login();
        OperateCenter.getInstance().login(game, login);
        signIn(page(game), player.code);
        return await(login.done);
    }

    /** The answer of init: whether it succeeded, and the user. */
    public static final class Init {
        public final boolean ok;
        public final User user;

        Init(boolean ok, User user) {
            this.ok = ok;
            this.user = user;
        }
    }

    /**
     * Set a config for the registered test game and init in {@code activity}; gives the answer.
     */
    public static Init init(Activity activity, final OperateCenter.OnInitGlobalListener events) throws Exception {
        server().games().add(GAME_KEY);
        installGameBox("6.7.0.0");
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey(GAME_KEY).build());
        final AtomicReference<Init> answer = new AtomicReference<>();
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                answer.set(new Init(ok, user));
            }

            @Override
            public void onSwitchUserAccountFinished(boolean ok, User user) {
                events.onSwitchUserAccountFinished(ok, user);
            }

            @Override
            public void onUserAccountLogout(boolean ok) {
                events.onUserAccountLogout(ok);
            }
        });
        answerCheck(page(activity), 3);
        return await(answer);
    }
}
