/*
 * Robolectric tests of the recharge screens beyond the basic pay flow: the channel selector with
 * its coupon badges, the inquiry that follows a return from a pay app, the WeChat mini-program
 * page, the help and history pages, chip taps, and the order captcha. Each test logs a player in
 * first, then drives RechargeActivity through an ActivityController built from the intent the SDK
 * started. State on screen is awaited with until and a Check, because network and timer work
 * finish later. The listener used is RechargeTest.Result, so each test can assert the final
 * "ok/code/msg" string and how many times the listener was called.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import cn.m4399.operate.Order;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.recharge.channel.inflate.ChipGroup;
import cn.m4399.operate.recharge.channel.inflate.ChipItem;
import cn.m4399.operate.recharge.inquire.Inquirer;
import cn.m4399.operate.recharge.inquire.InquiryService;
import cn.m4399.operate.recharge.status.WechatMpFragment;
import cn.m4399.operate.stub.Billing;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RechargePagesTest {

    /**
     * A single polled condition; until keeps calling it until it returns true or the tries run
     * out.
     */
    private interface Check {
        boolean ok();
    }

    private Activity game;
    private User user;
    private final RechargeTest.Result result = new RechargeTest.Result();
    private ActivityController<RechargeActivity> page;

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
        user = Sdk.login(game, "玩家").user;
    }

    /**
     * Tries the check up to 500 times, sleeping 5 ms and idling 100 between tries. The condition
     * both ends the loop and stores the last answer, so the assertion fails only when the check
     * never passed.
     */
    private static void until(Check check) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 500 && !(ok = check.ok()); i++) {
            Thread.sleep(5);
            Sdk.idle(100);
        }
        assertTrue(ok);
    }

    /** Recharge 6 yuan and open the channel page. */
    private void open() throws Exception {
        // Starts a 6-yuan recharge and polls the game's started activities until one targets
        // RechargeActivity. getNextStartedActivity consumes each intent, so intents for other
        // activities are dropped along the way. The one-element array lets the anonymous Check
        // hand the matching intent back out for building the page.
        OperateCenter.getInstance().recharge(game, new Order(6, "m"), result);
        final Intent[] next = new Intent[1];
        until(new Check() {
            public boolean ok() {
                Intent intent = shadowOf(game).getNextStartedActivity();
                return (next[0] = intent) != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(RechargeActivity.class.getName());
            }
        });
        page = Robolectric.buildActivity(RechargeActivity.class, next[0]).setup();
    }

    private <T extends View> T view(String id) {
        return page.get().findViewById(ResourceHelper.id(id));
    }

    /**
     * A check that passes only when the view exists, is shown, and has exactly the given text; a
     * missing view counts as not yet passed.
     */
    private Check shows(final String id, final String text) {
        return new Check() {
            public boolean ok() {
                TextView view = view(id);
                return view != null && view.isShown() && text.equals(view.getText().toString());
            }
        };
    }

    /**
     * Matches the status page title against the string resource "m4399_pay_status_" + name, for
     * example "pending" or "paid".
     */
    private Check status(String name) {
        return shows("m4399_pay_status_title", ResourceHelper.getString("m4399_pay_status_" + name));
    }

    /**
     * Idles briefly after each click so that posted UI work runs before the next step.
     */
    private void click(String id) {
        view(id).performClick();
        Sdk.idle(10);
    }

    /** The channel selector, opened with the chips' "more". */
    private ListView selector() {
        // The last chip opens the selector dialog, and the list is read from the latest dialog
        // that was shown.
        ChipGroup chips = view("m4399_pay_channel_chips");
        chips.getChildAt(chips.getChildCount() - 1).performClick();
        return ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_pay_channel_rank_list"));
    }

    /** Pay with the default app channel and come back from its pay app. */
    private Billing.Order payWithApp() throws Exception {
        // Confirms with the channel chosen by default and waits for the page to start another
        // activity, the pay app, then returns the newest server order.
        open();
        click("m4399_pay_tv_confirm");
        until(new Check() {
            public boolean ok() {
                return shadowOf(page.get()).getNextStartedActivity() != null;
            }
        });
        return Sdk.server().billing().lastOrder();
    }

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(ResourceHelper.id(id))).getText().toString();
    }

    /**
     * Reads the text of the first item of the primary clip, which is where the help and history
     * pages copy to.
     */
    private String clip() {
        ClipboardManager manager = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        return manager.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void couponBadgesItsChannelAndRidesOnTheOrder() throws Exception {
        // The two coupons differ only in id, name and amounts; the later assertions show C5 is the
        // one attached to a 6-yuan order.
        Sdk.server().payCenter().addCoupon(user.getUid(), "C5", "5元乐券", 5, 3, "0");
        Sdk.server().payCenter().addCoupon(user.getUid(), "C20", "20元乐券", 20, 10, "0");
        open();
        ListView list = selector();
        // In the selector, row 3 carries the coupon-applicable badge, while row 0 has its badge
        // view set to GONE.
        assertEquals(ResourceHelper.getString("m4399_pay_channel_state_coupon_applicable"),
                text(list.getAdapter().getView(3, null, list), "m4399_pay_channel_state"));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(ResourceHelper.id("m4399_pay_channel_state")).getVisibility());

        list.performItemClick(null, 3, 3);
        click("m4399_pay_tv_confirm");
        until(status("pending"));
        Billing.Order order = Sdk.server().billing().lastOrder();
        // With C5 attached, the 6-yuan order drops to 6 − 5 = 1, both on the server order and on
        // RechargeManager's current order.
        assertEquals("C5", order.params.get("coupon"));
        assertEquals(1, order.payable);
        assertEquals(1, RechargeManager.getInstance().getOrder().payable());
    }

    @Test
    public void inquiryEndsOnTheStatusPageWithTheServersState() throws Exception {
        Billing.Order order = payWithApp();
        // Pausing and resuming stands for coming back from the pay app; the inquiry then reads the
        // paid state and shows the server's message on the status page.
        Sdk.server().billing().markPaid(order.id);
        page.pause().resume();
        until(shows("m4399_pay_status_message", "支付成功，已到账"));
        page.get().finish();
        assertEquals("true/0/支付成功，已到账", Sdk.await(result.done));
    }

    @Test
    public void inquirerAsksUntilSettledOrOutOfTime() throws Exception {
        // A one-element array, so the test can change the stub's answer between inquiries while
        // the Inquirer keeps calling the same service.
        final int[] state = {AlResult.PROCESSING};
        final List<String> heard = new ArrayList<>();
        InquiryService service = new InquiryService() {
            public void inquire(String orderId, String key, ResultCallback<Void> callback) {
                // Each inquiry answers with the current state and "orderId/key" as the message, so
                // what the callback hears shows which inquirer spoke.
                callback.onResult(new AlResult<Void>(state[0], false, orderId + "/" + key));
            }
        };
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            public void onResult(AlResult<Void> r) {
                heard.add(r.code() + " " + r.message());
            }
        };
        Inquirer inquirer = new Inquirer("o1", "k1", service, callback);
        inquirer.start();
        // The countdown starts at 10 and drops by one per second of idle time: 4000 ms later it
        // reads 6.
        assertEquals(10, inquirer.getRemainSeconds());
        Sdk.idle(4000);
        assertEquals(6, inquirer.getRemainSeconds());
        state[0] = AlResult.FAILED;
        Sdk.idle(2000);
        // Only the settled FAILED answer (code 3) reaches the callback; the PROCESSING answers
        // before it were kept back.
        assertEquals("[3 o1/k1]", heard.toString());

        state[0] = AlResult.PROCESSING;
        new Inquirer("o2", "k2", service, callback).start();
        Sdk.idle(60000);
        // An inquirer that never settles reports once, with the PROCESSING code 2, when its time
        // runs out.
        assertEquals("[3 o1/k1, 2 o2/k2]", heard.toString());
    }

    @Test
    public void miniProgramPageInquiresOnReturnAndNotifiesOnce() throws Exception {
        // Turns the mini-program flag on for channel 39; the finally block turns it off again even
        // when an assertion fails.
        Sdk.server().billing().channel(Sdk.GAME_KEY, "39").miniProgram = true;
        try {
            Billing.Order order = payWithApp();
            // Waits until the WechatMpFragment fills the container and the latest dialog, the
            // progress, is no longer showing.
            until(new Check() {
                public boolean ok() {
                    Fragment shown = page.get().getSupportFragmentManager().findFragmentById(ResourceHelper.id("m4399_fragment_container"));
                    Dialog progress = ShadowDialog.getLatestDialog();
                    return shown instanceof WechatMpFragment && progress != null && !progress.isShowing();
                }
            });
            Sdk.server().billing().markPaid(order.id);
            page.pause().resume();
            assertEquals("true/0/支付成功，已到账", Sdk.await(result.done));
            until(status("paid"));
            click("m4399_pay_status_close");
            page.destroy();
            // The listener fires when payment is confirmed, yet closing and destroying the page
            // must not call it a second time.
            assertEquals(1, result.calls);
        } finally {
            Sdk.server().billing().channel(Sdk.GAME_KEY, "39").miniProgram = false;
        }
    }

    @Test
    public void helpDialsTheHotlineAndOpensTheHistory() throws Exception {
        Billing.Order order = payWithApp();
        page.pause().resume();
        until(status("pending"));
        // Marked paid after the pending page is up, so the history opened later shows the order as
        // paid.
        Sdk.server().billing().markPaid(order.id);
        click("m4399_pay_status_help");

        ListView channels = view("m4399_pay_help_channel_list");
        View first = channels.getAdapter().getView(0, null, channels);
        // The first help row is WeChat Pay, and its content is the server's help text for channel
        // "39".
        assertEquals("微信支付", text(first, "m4399_pay_help_item_name"));
        assertEquals(Sdk.server().payCenter().helpTexts.get("39"), text(first, "m4399_rec_help_item_content"));
        click("m4399_pay_help_tel");
        Intent dial = shadowOf(page.get()).getNextStartedActivity();
        // The hotline button starts an ACTION_DIAL intent with a tel: URI built from the server's
        // hotline.
        assertEquals(Intent.ACTION_DIAL + " tel:" + Sdk.server().payCenter().hotline, dial.getAction() + " " + dial.getDataString());
        click("m4399_pay_help_qq");
        assertEquals(ResourceHelper.getString("m4399_pay_help_qq_number"), clip());

        this.<android.view.ViewGroup>view("m4399_nav_tools").getChildAt(0).performClick();
        until(new Check() {
            public boolean ok() {
                ListView records = view("m4399_pay_history_record_list");
                return records != null && records.isShown() && records.getAdapter() != null;
            }
        });
        ListView records = view("m4399_pay_history_record_list");
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getAdapter().getView(0, null, records);
        // History rows show the order id without its first four characters, while a long press
        // copies the full id.
        assertEquals(order.id.substring(4), text(row, "m4399_pay_history_tv_pid"));
        assertEquals("6", text(row, "m4399_pay_history_tv_payable"));
        assertEquals(ResourceHelper.getString("m4399_pay_status_paid"), text(row, "m4399_pay_history_tv_state"));
        records.getOnItemLongClickListener().onItemLongClick(records, row, 0, 0);
        assertEquals(order.id, clip());
    }

    @Test
    public void chipsFilledAfterTheirListenerReportEachTapWithItsPlace() {
        // Inflates the entry layout just to get a ChipGroup that no activity owns.
        ChipGroup chips = LayoutInflater.from(game).inflate(ResourceHelper.layoutId("m4399_pay_entry_fragment"), null)
                .findViewById(ResourceHelper.id("m4399_pay_channel_chips"));
        final List<Integer> taps = new ArrayList<>();
        chips.setItemClickListener(new ChipGroup.ItemClickListener() {
            public void onItemClick(ChipGroup group, View item, int pos) {
                taps.add(pos);
            }
        });
        ChipItem item = new ChipItem() {
            public void bind(View chip) {
                chip.setTag(this);
            }
        };
        // The listener is set before the items, and taps on children 1 and 2 report positions 1
        // and 2, matching each child's index.
        chips.setItems(Arrays.asList(item, item), 0, 4);
        chips.getChildAt(1).performClick();
        chips.getChildAt(2).performClick();
        assertEquals("[1, 2]", taps.toString());
    }

    @Test
    public void orderCaptchaPassesWithTheRightCodeAndShowsTheServersMessageElse() throws Exception {
        Sdk.server().payCenter().requireCaptcha(user.getUid());
        Billing.Order before = Sdk.server().billing().lastOrder();
        open();
        selector().performItemClick(null, 3, 3);
        click("m4399_pay_tv_confirm");
        final Dialog[] captcha = new Dialog[1];
        until(new Check() {
            public boolean ok() {
                captcha[0] = ShadowDialog.getLatestDialog();
                ImageView image = captcha[0] == null ? null : (ImageView) captcha[0].findViewById(ResourceHelper.id("m4399_pay_captcha_iv"));
                return image != null && image.getDrawable() != null;
            }
        });
        final String first = Sdk.server().payCenter().captchaCode();
        final ImageView image = captcha[0].findViewById(ResourceHelper.id("m4399_pay_captcha_iv"));
        final Object firstImage = image.getDrawable();
        EditText input = captcha[0].findViewById(ResourceHelper.id("m4399_pay_captcha_edt"));
        // Picks a code that cannot equal the real one: "2222" when the real code is "1111",
        // otherwise "1111".
        input.setText(first.equals("1111") ? "2222" : "1111");
        captcha[0].findViewById(ResourceHelper.id("m4399_id_tv_positive")).performClick();
        final TextView message = captcha[0].findViewById(ResourceHelper.id("m4399_pay_captcha_message"));
        // A wrong code shows the server's error text and swaps in a new captcha image, and no
        // order is created.
        until(new Check() {
            public boolean ok() {
                return message.isShown() && "验证码错误，请重新输入".equals(message.getText().toString())
                        && image.getDrawable() != firstImage;
            }
        });
        assertEquals(before, Sdk.server().billing().lastOrder());

        // The code is read from the server again rather than reusing the first one, since the
        // image was replaced after the failure.
        input.setText(Sdk.server().payCenter().captchaCode());
        captcha[0].findViewById(ResourceHelper.id("m4399_id_tv_positive")).performClick();
        until(status("pending"));
        assertTrue(!captcha[0].isShowing());
        // The accepted captcha closes the dialog and places the order on channel "0", the one
        // picked at selector row 3.
        assertEquals("0", Sdk.server().billing().lastOrder().channel);
    }
}
