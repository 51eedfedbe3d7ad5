package cn.m4399.operate;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import cn.m4399.operate.stub.ReplacementServer;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the replacement server, a game activity and an inited SDK.
 */
public final class Sdk {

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
        return await(answer);
    }
}
