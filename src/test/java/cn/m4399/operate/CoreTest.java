/*
 * Robolectric tests of the SDK core. They cover init with and without a stored user, logout
 * clearing the session and the store, each way init can fail, setServer before any config, how the
 * config builder filters orientation values, and the amount OrderFinished.conclude computes. Each
 * test sets its own config and server override and needs no setup of its own.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.ReplacementServer;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void initOnFreshInstallHasNoUser() throws Exception {
        Sdk.Init init = Sdk.init(Sdk.game(), new Sdk.Events());
        assertTrue(init.ok);
        assertNull(init.user);
        assertTrue(AppConfigs.get().isInited());
        assertFalse(OperateCenter.getInstance().isLogin());
        assertNull(OperateCenter.getInstance().getCurrentAccount());
        // The game id must be five characters long, the length of "10001".
        assertEquals(String.valueOf(10000 + 1).length(), AppConfigs.get().options().gameInfo.gameId.length());
    }

    @Test
    public void initRestoresStoredUserAndLogoutClearsIt() throws Exception {
        Activity game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
        // The first init sets up storage; the persisted user is then found by the second init,
        // which is expected to restore it as logged in.
        UserModel stored = new UserModel();
        stored.uid = "1001";
        stored.state = "session-1001";
        stored.nick = "玩家";
        stored.persist();

        Sdk.Events events = new Sdk.Events();
        Sdk.Init init = Sdk.init(game, events);
        assertTrue(init.ok);
        assertEquals("1001", init.user.getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals("session-1001", OperateCenter.getInstance().getCurrentAccount().getState());

        OperateCenter.getInstance().setServer("s2");
        // setServer is written through to the stored user, so reloading the store shows it.
        assertEquals("s2", UserStore.load(game).server);

        final AtomicReference<Object> heard = new AtomicReference<>();
        // The observer is registered after login, so the value it hears comes from the logout
        // below, and it must be a UserModel.
        AppConfigs.get().register(new java.util.Observer() {
            @Override
            public void update(java.util.Observable o, Object data) {
                heard.set(data);
            }
        });
        OperateCenter.getInstance().logout();
        assertEquals(Boolean.TRUE, events.logout);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertTrue(heard.get() instanceof UserModel);
        // Logout leaves the stored user invalid, so a later init would start with no one logged
        // in.
        assertFalse(UserStore.load(game).isValid());
    }

    @Test
    public void initFailsWithoutConfigOrServer() throws Exception {
        Activity game = Sdk.game();
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        OperateCenter.OnInitGlobalListener listener = new Sdk.Events() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                answer.set(ok);
            }
        };
        // With a null config, init must report false.
        OperateCenter.getInstance().setConfig(null);
        OperateCenter.getInstance().init(game, listener);
        assertEquals(Boolean.FALSE, Sdk.await(answer));

        // Starting and then stopping a server gives an origin with nothing listening, so init
        // fails for lack of a reachable server rather than for its config.
        ReplacementServer stopped = ReplacementServer.start();
        stopped.stop();
        System.setProperty("operate.server", stopped.origin());
        answer.set(null);
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(game).setGameKey(Sdk.GAME_KEY).build());
        OperateCenter.getInstance().init(game, listener);
        assertEquals(Boolean.FALSE, Sdk.await(answer));

        Sdk.server();
        answer.set(null);
        // The server is reachable again, but an unknown game key still makes init report false.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(game).setGameKey("unknown-key").build());
        OperateCenter.getInstance().init(game, listener);
        assertEquals(Boolean.FALSE, Sdk.await(answer));
    }

    @Test
    public void setServerBeforeInitChangesNothing() {
        OperateCenter.getInstance().setConfig(null);
        OperateCenter.getInstance().setServer("s9");
        // With no config set, the current user's server stays "0".
        assertEquals("0", AppConfigs.get().currentUser().server);
    }

    @Test
    public void builderKeepsValidOrientationsOnly() {
        // The values 3 and 5 are not kept: orientation stays 1, login orientation reads 1, and a
        // null pop logo style reads 0.
        OperateConfig config = new OperateConfig.Builder(Sdk.game()).setOrientation(1).setLoginOrientation(3)
                .setOrientation(5).setPopLogoStyle(null).build();
        assertEquals(1, config.getOrientation());
        assertEquals(1, config.getLoginOrientation());
        assertEquals(0, config.getPopLogoStyle());
    }

    @Test
    public void concludeScalesCurrencyPaidWithCoupon() {
        OrderFinished order = new OrderFinished(6, "mark");
        order.supportExcess = true;
        order.payable = 8;
        order.cyRate = 10;
        order.couponName = "乐券";
        order.couponAmount = 2;
        order.isCard = true;
        // The results fit the inputs: 100 matches (payable 8 + coupon 2) × cyRate 10 when isCard
        // is set, and 80 matches 8 × 10 without it.
        Pair<String, Integer> concluded = order.conclude();
        assertEquals(100, concluded.second.intValue());
        order.isCard = false;
        assertEquals(80, order.conclude().second.intValue());
    }
}
