/*
 * Robolectric tests of the pad check that runs inside SDK init on a pad build: each test starts
 * init through a shared helper, then reads the check page's step rows or answers the check. Init
 * is seen to finish only through the listener fields the helper fills in. The tests cover a
 * missing game box, a game that was not bought, a bought game that gets reported, and a stored
 * player who is only logged in after the check passes.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResourceHelper;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PadCheckTest {

    /**
     * Holds null until onInitFinished fires, so an assertNull on it means init has not finished at
     * all, which is different from finishing with false.
     */
    private final AtomicReference<Boolean> inited = new AtomicReference<>();
    private User initUser;

    /**
     * Registers GAME_KEY with the stub server, configures and starts init with a listener that
     * only records the init result and user, and returns the check page from Sdk.page. The page is
     * returned at once, so callers must answer or wait on the check themselves.
     */
    private OperateActivity startInit(Activity game) throws Exception {
        Sdk.server().games().add(Sdk.GAME_KEY);
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(game).setGameKey(Sdk.GAME_KEY).build());
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                initUser = user;
                inited.set(ok);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean ok, User user) {
            }

            @Override
            public void onUserAccountLogout(boolean ok) {
            }
        });
        return Sdk.page(game);
    }

    /**
     * Step rows are the children of the item list, by position: in these tests, position 1 is the
     * game box step and position 2 is the purchase step.
     */
    private View step(OperateActivity page, int index) {
        return ((LinearLayout) page.findViewById(ResourceHelper.id("m4399_pad_id_ll_item"))).getChildAt(index);
    }

    private String text(View step, String id) {
        return ((TextView) step.findViewById(ResourceHelper.id(id))).getText().toString();
    }

    @Test
    public void withoutGameBoxTheBoxStepFailsAndInitWaits() throws Exception {
        OperateActivity page = startInit(Sdk.game());
        View box = step(page, 1);
        assertEquals(ResourceHelper.getString("m4399_pad_not_installed_game_box"), text(box, "m4399_pad_tv_title"));
        assertEquals(View.VISIBLE, box.findViewById(ResourceHelper.id("m4399_pad_tv_set_action")).getVisibility());
        // Back must not close the check page, and even after idling 3000 the init callback has
        // still not fired, so init waits for the missing box.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        Sdk.idle(3000);
        assertNull(inited.get());
    }

    @Test
    public void notBoughtOffersPurchaseAndKeepsSdkNotInited() throws Exception {
        Sdk.installGameBox("6.7.0.0");
        OperateActivity page = startInit(Sdk.game());
        // Answers the check with 2, which this test pairs with the not-bought outcome; the
        // boughtIsReported test uses 3 for a bought game.
        Sdk.answerCheck(page, 2);
        View purchase = step(page, 2);
        assertEquals(ResourceHelper.getString("m4399_pad_un_purchase"), text(purchase, "m4399_pad_tv_title"));
        assertEquals(ResourceHelper.getString("m4399_pad_purchase_now"), text(purchase, "m4399_pad_tv_set_action"));
        assertNull(inited.get());

        final AtomicReference<Integer> login = new AtomicReference<>();
        // Login is tried while init is still waiting on the purchase, and it is refused with code
        // 6. RechargeTest pairs that same code with "SDK 未初始化".
        OperateCenter.getInstance().login(Sdk.game(), new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean ok, int error, User user) {
                login.set(error);
            }
        });
        assertEquals(6, login.get().intValue());
    }

    @Test
    public void boughtIsReportedAndInitFinishes() throws Exception {
        Sdk.installGameBox("6.7.0.0");
        OperateActivity page = startInit(Sdk.game());
        Sdk.answerCheck(page, 3);
        assertTrue(Sdk.await(inited));
        // The purchase report can arrive after the init callback, so this polls it for up to 500 ×
        // 10 ms before checking for the "GAME_KEY/box-uid" entry.
        for (int i = 0; i < 500 && Sdk.server().games().purchaseReports.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(Sdk.server().games().purchaseReports.contains(Sdk.GAME_KEY + "/box-uid"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aStoredPlayerCountsOnlyOnceTheCheckPasses() throws Exception {
        Activity game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
        User stored = Sdk.login(game, "存档玩家").user;
        OperateActivity page = startInit(game);
        // The player logged in before this init is hidden while the check is pending: there is no
        // login and no current account until the check passes.
        assertFalse(OperateCenter.getInstance().isLogin());
        assertNull(OperateCenter.getInstance().getCurrentAccount());

        Sdk.answerCheck(page, 3);
        assertTrue(Sdk.await(inited));
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals(stored.getUid(), initUser.getUid());
    }
}
