/*
 * Robolectric tests of the main recharge flow, run from the game's side through
 * OperateCenter.recharge. Each test logs a player in, waits for the SDK to start RechargeActivity,
 * and drives it through an ActivityController. The tests then check the server stub's orders, the
 * intents sent to pay apps, the status page, and the single "ok/code/msg" result the listener
 * receives. Result is also used by RechargePagesTest. Pending, paid, card, maintained-channel and
 * refused-order paths are covered.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.recharge.channel.inflate.ChipGroup;
import cn.m4399.operate.stub.Billing;
import cn.m4399.operate.support.ResourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /** What a recharge listener heard: "ok/code/msg", and how often. */
    static final class Result implements OperateCenter.OnRechargeFinishedListener {
        /**
         * Keeps only the last result. It is an AtomicReference so Sdk.await can wait on it from
         * test code while the SDK sets it from its own callbacks.
         */
        final AtomicReference<String> done = new AtomicReference<>();
        /**
         * Counts every call, so a test can assert that a flow ended exactly once.
         */
        int calls;

        @Override
        public void onRechargeFinished(boolean ok, int code, String msg) {
            calls++;
            done.set(ok + "/" + code + "/" + msg);
        }
    }

    private Activity game;
    private final Result result = new Result();
    private ActivityController<RechargeActivity> page;

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
        Sdk.login(game, "玩家");
    }

    /** The recharge page the game opened, shown. */
    private RechargeActivity open() throws InterruptedException {
        // Polls up to 1000 times, dropping any started intent that is not for RechargeActivity. If
        // none turns up, next stays null when it is handed to buildActivity.
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            next = shadowOf(game).getNextStartedActivity();
            if (next != null && (next.getComponent() == null
                    || !RechargeActivity.class.getName().equals(next.getComponent().getClassName()))) {
                next = null;
            }
            Thread.sleep(5);
            Sdk.idle(10);
        }
        page = Robolectric.buildActivity(RechargeActivity.class, next).setup();
        Sdk.idle(10);
        return page.get();
    }

    private <T extends View> T view(String id) {
        return page.get().findViewById(ResourceHelper.id(id));
    }

    private String text(String id) {
        TextView view = view(id);
        // Returns null for a missing view, so until can keep waiting for a page that is not built
        // yet.
        return view == null ? null : view.getText().toString();
    }

    private Billing.Order awaitOrder(Billing.Order before) throws Exception {
        // Compares by reference: it waits until the server's last order is a different object from
        // the one taken before the action.
        for (int i = 0; i < 500 && Sdk.server().billing().lastOrder() == before; i++) {
            Thread.sleep(5);
            Sdk.idle(10);
        }
        return Sdk.server().billing().lastOrder();
    }

    private void click(String id) {
        view(id).performClick();
        Sdk.idle(10);
    }

    private void until(String id, String stringName) throws InterruptedException {
        String expected = ResourceHelper.getString(stringName);
        // Polls up to 500 times, 5 ms apart, for the view to show the named string resource, then
        // asserts, so a timeout fails with both texts shown.
        for (int i = 0; i < 500 && !expected.equals(text(id)); i++) {
            Thread.sleep(5);
            Sdk.idle(10);
        }
        assertEquals(expected, text(id));
    }

    /** The intent to a pay app the page sent. */
    private static Intent payApp(Activity activity) throws InterruptedException {
        // Polls the given activity, not the game, since the pay app intent is started by the
        // recharge page.
        Intent payApp = null;
        for (int i = 0; i < 500 && payApp == null; i++) {
            Thread.sleep(5);
            Sdk.idle(10);
            payApp = shadowOf(activity).getNextStartedActivity();
        }
        return payApp;
    }

    /** Pay the default app channel: its pay app is asked, and the page comes back pending. */
    private Billing.Order payPending() throws Exception {
        // The mark "mark_1|a-B" is accepted, and orderMarkedPaidShowsPaidAndEndsOnce checks that
        // it reaches the server unchanged.
        OperateCenter.getInstance().recharge(game, new Order(6, "mark_1|a-B"), result);
        RechargeActivity activity = open();
        ChipGroup chips = view("m4399_pay_channel_chips");
        assertEquals("微信支付", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("支付宝", ((TextView) chips.getChildAt(1)).getText().toString());
        assertEquals("充值卡", ((TextView) chips.getChildAt(2)).getText().toString());

        click("m4399_pay_tv_confirm");
        Intent payApp = payApp(activity);
        Billing.Order order = Sdk.server().billing().lastOrder();
        assertEquals("pay39://order?order_id=" + order.id, payApp.getDataString());
        // Pause and resume stand for the player coming back from the pay app, which moves the page
        // to pending.
        page.pause().resume();
        until("m4399_pay_status_title", "m4399_pay_status_pending");
        return order;
    }

    @Test
    public void closingWhilePendingEndsPending() throws Exception {
        payPending();
        page.get().onBackPressed();
        // Backing out while pending ends the recharge with code 2 and "订单待支付".
        assertEquals("false/2/订单待支付", Sdk.await(result.done));
    }

    @Test
    public void orderMarkedPaidShowsPaidAndEndsOnce() throws Exception {
        Billing.Order order = payPending();
        assertEquals("mark_1|a-B", order.params.get("mark"));
        Sdk.server().billing().markPaid(order.id);
        // The refresh button asks the server again, and only then does the page show paid.
        click("m4399_pay_status_refresh");
        until("m4399_pay_status_title", "m4399_pay_status_paid");
        click("m4399_pay_status_close");
        page.destroy();
        // This path ends with "支付成功", while the inquiry path in RechargePagesTest ends with
        // "支付成功，已到账".
        assertEquals("true/0/支付成功", Sdk.await(result.done));
        assertEquals(1, result.calls);
    }

    @Test
    public void mapOverloadPaysThroughTheChosenChannel() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("money", "10");
        params.put("mark", "m2");
        params.put("commodity", "钻石");
        // The map form takes money, mark and commodity as strings; the commodity reaches the
        // server order's params.
        OperateCenter.getInstance().recharge(game, params, result);
        RechargeActivity activity = open();
        this.<ChipGroup>view("m4399_pay_channel_chips").getChildAt(1).performClick();
        click("m4399_pay_tv_confirm");
        assertTrue(payApp(activity).getDataString().startsWith("pay54://"));
        Billing.Order order = Sdk.server().billing().lastOrder();
        assertEquals("54", order.channel);
        assertEquals("钻石", order.params.get("commodity"));
    }

    @Test
    public void cardChannelSendsSerialAndPasswordAfterTheWarning() throws Exception {
        Billing.Order before = Sdk.server().billing().lastOrder();
        OperateCenter.getInstance().recharge(game, new Order(30, "card"), result);
        open();
        this.<ChipGroup>view("m4399_pay_channel_chips").getChildAt(2).performClick();
        click("m4399_pay_tv_confirm");
        assertEquals("充值卡", text("m4399_pay_card_title"));
        this.<EditText>view("m4399_pay_card_serial").setText("1234567890");
        this.<EditText>view("m4399_pay_card_code").setText("9876");
        // The second confirm submits the card form, and the warning dialog's positive button must
        // be pressed before the order is placed.
        click("m4399_pay_tv_confirm");
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_id_tv_positive")).performClick();
        until("m4399_pay_status_title", "m4399_pay_status_pending");
        Billing.Order order = awaitOrder(before);
        // The card serial and password travel as the "kastr" and "kapwd" params.
        assertEquals("1234567890", order.params.get("kastr"));
        assertEquals("9876", order.params.get("kapwd"));
    }

    @Test
    public void maintainedChannelShowsItsMessageInsteadOfPaying() throws Exception {
        Billing.Channel phone = Sdk.server().billing().channel(Sdk.GAME_KEY, "161");
        phone.maintained = true;
        phone.maintainMessage = "手机充值卡维护至 18:00";
        Billing.Order before = Sdk.server().billing().lastOrder();
        OperateCenter.getInstance().recharge(game, new Order(6, "m3"), result);
        open();
        ChipGroup chips = view("m4399_pay_channel_chips");
        chips.getChildAt(chips.getChildCount() - 1).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        ListView list = selector.findViewById(ResourceHelper.id("m4399_pay_channel_rank_list"));
        // Picking selector row 4 puts the phone card channel in the third chip's place.
        list.performItemClick(null, 4, 4);
        assertEquals("手机充值卡", ((TextView) chips.getChildAt(2)).getText().toString());
        click("m4399_pay_tv_confirm");
        click("m4399_pay_tv_confirm");
        TextView message = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_component_tv_message"));
        assertEquals("手机充值卡维护至 18:00", message.getText().toString());
        // A maintained channel shows the server's maintenance message in a dialog and places no
        // order.
        assertEquals(before, Sdk.server().billing().lastOrder());
        phone.maintained = false;
        page.get().finish();
        // Finishing the page without paying ends with code 1 and "已取消支付".
        assertEquals("false/1/已取消支付", Sdk.await(result.done));
    }

    @Test
    public void refusedBeforeInitWithoutLoginOrWithABadOrder() throws Exception {
        // A mark with a space and "!", zero money, or a map with no money are each refused at once
        // with code 8.
        OperateCenter.getInstance().recharge(game, new Order(6, "bad mark!"), result);
        assertEquals("false/8/订单信息有误", result.done.getAndSet(null));
        OperateCenter.getInstance().recharge(game, new Order(0, "m"), result);
        assertEquals("false/8/订单信息有误", result.done.getAndSet(null));
        Map<String, String> noMoney = new HashMap<>();
        OperateCenter.getInstance().recharge(game, noMoney, result);
        assertEquals("false/8/订单信息有误", result.done.getAndSet(null));
        OperateCenter.getInstance().logout();
        OperateCenter.getInstance().recharge(game, new Order(6, "m"), result);
        assertEquals("false/7/请先登录", result.done.getAndSet(null));

        // Re-initializing with a key the server does not know makes init report false, after which
        // recharge answers code 6, "SDK 未初始化".
        final AtomicReference<Boolean> inited = new AtomicReference<>();
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(game).setGameKey("unknown-key").build());
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                inited.set(ok);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean ok, User user) {
            }

            @Override
            public void onUserAccountLogout(boolean ok) {
            }
        });
        assertFalse(Sdk.await(inited));
        OperateCenter.getInstance().recharge(game, new Order(6, "m"), result);
        assertEquals("false/6/SDK 未初始化", result.done.get());
    }
}
