/*
 * Covers what follows login: the real-name page, phone binding, the bound-phone check and the
 * ID-card input fields. setUp keeps the game's ActivityController, so tests can pause and resume
 * the game to bring it back to the front between pages. The open helper pulls SDK page intents off
 * the game's started-activity queue. Pages are driven through their WebView's JavaScript
 * interfaces and closed by walking the controller through pause, stop and destroy, after which the
 * result listeners are expected to have been called.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.LoginModel;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.aga.anti.CloseDialog;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.Users;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealNamePhoneTest {

    /**
     * Kept as a controller, not only as the activity, so tests can pause and resume the game.
     */
    private ActivityController<Activity> front;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        front = Robolectric.buildActivity(Activity.class).setup();
        game = front.get();
        Sdk.init(game, new Sdk.Events());
    }

    /** The next SDK page started, shown, with its controller to close it. */
    private ActivityController<OperateActivity> open() {
        // Drains the game's started-activity queue, skips intents for other components, runs the
        // looper 10 ms between tries and gives up after 1000 tries. Each match is taken off the
        // queue, so two calls find two different pages.
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && OperateActivity.class.getName().equals(next.getComponent().getClassName())) {
                // setup takes the page through create, start and resume, so its views exist when
                // the test looks them up.
                return Robolectric.buildActivity(OperateActivity.class, next).setup();
            }
            Sdk.idle(10);
        }
        throw new AssertionError("no page opened");
    }

    private static WebView web(ActivityController<OperateActivity> page) {
        return page.get().findViewById(ResourceHelper.id("m4399_native_webview"));
    }

    /** What a result listener heard. */
    private static final class Answer implements OpeResultListener {
        /**
         * Atomic so that Sdk.await can poll it; msg is set first, so it is already there once code
         * holds a value.
         */
        final AtomicReference<Integer> code = new AtomicReference<>();
        String msg;

        @Override
        public void onResult(int code, String msg) {
            this.msg = msg;
            this.code.set(code);
        }
    }

    @Test
    public void unverifiedLoginOpensRealNamePageAndItsCloseReloadsTheUser() throws Exception {
        Users.Player player = Sdk.server().users().add("实名甲");
        // The server reports this player as not yet verified, so the test expects a real-name page
        // to follow the login.
        Sdk.server().profiles().verify(player.state, false);
        Sdk.Login login = new Sdk.Login();
        OperateCenter.getInstance().login(game, login);
        Sdk.signIn(open().get(), player.code);
        assertTrue(Sdk.await(login.done).ok);
        front.pause().resume(); // the login page closed; the game is in front again

        ActivityController<OperateActivity> page = open();
        String url = shadowOf(web(page)).getLastLoadedUrl();
        // The URL must carry the player's state; it also serves as the assertion message when the
        // check fails.
        assertTrue(url, url.contains("/realname/index.html") && url.contains("state=" + player.state));

        final AtomicReference<UserModel> reloaded = new AtomicReference<>();
        // Catches the user model that AppConfigs hands to its observers, which shows whether the
        // user was reloaded.
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object user) {
                reloaded.set((UserModel) user);
            }
        };
        AppConfigs.get().register(observer);
        // The server is switched to verified before the page reports the update, so the reload
        // reads the new state.
        Sdk.server().profiles().verify(player.state, true);
        ((ForeignFragment) shadowOf(web(page)).getJavascriptInterface("AppBridge"))
                .send("{\"name\":\"sec:realname/updated\"}");
        // Its type is not referenced here, so finishActivity is looked up and called by reflection
        // with an empty string.
        Object android = shadowOf(web(page)).getJavascriptInterface("android");
        Method finish = android.getClass().getMethod("finishActivity", String.class);
        finish.setAccessible(true);
        finish.invoke(android, "");
        assertTrue(page.get().isFinishing());
        // The page is fully closed before the reload is awaited below.
        page.pause().stop().destroy();

        // 1 is the idCardState the reloaded user must carry, and the current account must show it
        // too.
        assertEquals(1, Sdk.await(reloaded).idCardState);
        AppConfigs.get().unregister(observer);
        assertEquals(1, OperateCenter.getInstance().getCurrentAccount().getIdCardState());
        // Scans every broadcast sent app-wide for CloseDialog's close action; the |= keeps the
        // flag true once it is found.
        boolean closed = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            closed |= CloseDialog.CLOSE_ACTION.equals(sent.getAction());
        }
        assertTrue(closed);
        // Bringing the game back must not open the real-name page again: the loop drains the queue
        // and allows only intents with no component.
        front.pause().resume();
        for (Intent next; (next = shadowOf(game).getNextStartedActivity()) != null; ) {
            assertNull("no second real-name page", next.getComponent());
        }
    }

    @Test
    public void followUpOnlyWhenVerificationIsUsedAndTheUserLacksIt() {
        // Builds the result directly, without the server, and checks needsFollowUp on one user
        // object, so each assignment changes what the next call sees. idCardState 1 alone needs no
        // follow-up; validateState 1 needs one even with idCardState 1; both at 0 need one; and
        // with verification unsupported in the config, none is needed.
        UserModel user = new UserModel();
        AlResult<LoginModel> applied = new AlResult<>(0, true, "", new LoginModel(user));
        user.idCardState = 1;
        assertFalse(AccountUtil.needsFollowUp(applied));
        user.validateState = 1;
        assertTrue(AccountUtil.needsFollowUp(applied));
        user.validateState = 0;
        user.idCardState = 0;
        assertTrue(AccountUtil.needsFollowUp(applied));
        AppConfigs.get().config().verification.supported = false;
        assertFalse(AccountUtil.needsFollowUp(applied));
    }

    @Test
    public void bindPhoneAnswersBoundOrBackedOut() throws Exception {
        Sdk.login(game, "绑定甲");
        Answer bound = new Answer();
        OperateCenter.getInstance().bindPhone(game, bound);
        ActivityController<OperateActivity> page = open();
        // The page must load the bind-phone URL. Its bindPhoneCallback interface is then called
        // with 2, which the test expects to reach the listener as code 0.
        assertTrue(shadowOf(web(page)).getLastLoadedUrl().contains("/openapiv2/bind-phone.html"));
        ((BindPhoneFragment) shadowOf(web(page)).getJavascriptInterface("bindPhoneCallback")).onResult(2, "绑定成功");
        // The listener is read only after destroy, once the page has closed.
        page.pause().stop().destroy();
        assertEquals(0, (int) bound.code.get());

        Answer back = new Answer();
        OperateCenter.getInstance().bindPhone(game, back);
        page = open();
        // Backing out must finish the page and report code 1 with the cancel-bind string.
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        assertEquals(1, (int) back.code.get());
        assertEquals(ResourceHelper.getString("m4399_ope_bind_phone_cancel_bind"), back.msg);

        // Without a listener the page still closes quietly.
        OperateCenter.getInstance().bindPhone(game, null);
        page = open();
        page.get().onBackPressed();
        page.pause().stop().destroy();
    }

    @Test
    public void checkBindPhoneStateFollowsTheServer() throws Exception {
        // The Login is kept for its user's state, the key under which the server binds a phone
        // below.
        Sdk.Login login = Sdk.login(game, "手机甲");
        Answer before = new Answer();
        OperateCenter.getInstance().checkBindPhoneState(before);
        // Before any binding the check answers 1.
        assertEquals(1, (int) Sdk.await(before.code));

        // After the server binds a masked number the check must answer 0, and after logout it must
        // answer 401.
        Sdk.server().profiles().bindPhone(login.user.getState(), "138****0000");
        Answer after = new Answer();
        OperateCenter.getInstance().checkBindPhoneState(after);
        assertEquals(0, (int) Sdk.await(after.code));

        OperateCenter.getInstance().logout();
        Answer out = new Answer();
        OperateCenter.getInstance().checkBindPhoneState(out);
        assertEquals(401, (int) Sdk.await(out.code));
    }

    @Test
    public void idCardNameFieldRefusesANamePastItsLimit() {
        // The field is built on its own and set as the game's content so that it can hand out an
        // input connection.
        IdCardNameEditText name = new IdCardNameEditText(game, null);
        game.setContentView(name);
        // With a limit of 2 the two-character name is taken, a third character is refused and the
        // text stays as it was; the toast is formatted with 2 and 4.
        name.setConstraintLength(2);
        InputConnection input = name.onCreateInputConnection(new EditorInfo());
        assertTrue(input.commitText("张三", 1));
        assertFalse(input.commitText("丰", 1));
        assertEquals("张三", name.getText().toString());
        assertEquals(ResourceHelper.format(ResourceHelper.getString("m4399_ope_bind_id_real_name_max"), "2", "4"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idCardSerialFieldWithNoInputTypeOpensNoInputConnection() {
        // Built with 0 as its third argument; even when focused, the field must give no input
        // connection at all.
        IdCardSerialEditText serial = new IdCardSerialEditText(game, null, 0);
        game.setContentView(serial);
        serial.requestFocus();
        assertNull(serial.onCreateInputConnection(new EditorInfo()));
    }
}
