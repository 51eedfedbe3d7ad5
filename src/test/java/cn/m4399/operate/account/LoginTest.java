/*
 * Drives login end to end against the replacement server. Each test starts from a game activity
 * with the SDK already inited through Sdk.init, asks OperateCenter to log in or switch accounts,
 * finds the SDK page that opens, and answers it the way the web page, the game box or the player
 * would. Results come back through the shared Sdk.Login, whose done reference Sdk.await polls
 * while running the main looper, so asserts on the login's fields hold only after that wait. The
 * Events listener given to init records the switches and logouts the game hears.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.Users;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Activity game;
    /**
     * Once done holds a value, Sdk.await returns at once, so a second login in the same test needs
     * its own Sdk.Login, as backingOutOrARefusedCodeFails does.
     */
    private final Sdk.Login login = new Sdk.Login();
    /**
     * Passed to init, so the switch and logout callbacks that reach the game land here for the
     * switch and kick-out tests.
     */
    private final Sdk.Events events = new Sdk.Events();

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        // Sdk.init also registers the game key, installs the game box and answers its purchase
        // check with 3, so every test begins with an inited SDK.
        Sdk.init(game, events);
    }

    @Test
    public void webLoginWithKnownCodeLogsThePlayerIn() throws Exception {
        // Adds a player whose code the server will accept; its uid and state are read back in the
        // asserts below.
        Users.Player player = Sdk.server().users().add("玩家甲");
        OperateCenter.getInstance().login(game, login);
        OperateActivity page = Sdk.page(game);
        WebView web = page.findViewById(ResourceHelper.id("m4399_native_webview"));
        // The page must have loaded the OAuth sign-in URL before the callback is simulated.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/openapiv2/oauth.html"));

        // signIn feeds the callback URL to the WebView client's shouldOverrideUrlLoading, the same
        // hook a real redirect goes through.
        Sdk.signIn(page, player.code);
        Sdk.await(login.done);
        assertTrue(login.ok);
        assertEquals(player.uid, login.user.getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
        // The stored state must match the server's, showing that the login was saved and not only
        // reported.
        assertEquals(player.state, UserStore.load(game).state);
        assertTrue(page.isFinishing());
    }

    @Test
    public void backingOutOrARefusedCodeFails() throws Exception {
        OperateCenter.getInstance().login(game, login);
        // Backing out of the page is expected to end the login with code 18 and ok false.
        Sdk.page(game).onBackPressed();
        assertEquals(18, Sdk.await(login.done).code);
        assertFalse(login.ok);

        Sdk.Login refused = new Sdk.Login();
        OperateCenter.getInstance().login(game, refused);
        // A code the server never issued; the test expects 401 and no user.
        Sdk.signIn(Sdk.page(game), "code-unknown");
        assertEquals(401, Sdk.await(refused.done).code);
        assertNull(refused.user);
    }

    @Test
    public void gameBoxOauthAnswerLogsIn() throws Exception {
        Users.Player player = Sdk.server().users().add("盒子用户");
        // With this OAUTH action resolvable to the game box, the test expects the page to start
        // the box's activity for a result instead of loading the web sign-in.
        Intent oauth = new Intent("com.m4399.gamecenter.action.OAUTH").setPackage("com.m4399.gamecenter");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.m4399.gamecenter";
        info.activityInfo.name = "OauthActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(oauth, info);

        OperateCenter.getInstance().login(game, login);
        OperateActivity page = Sdk.page(game);
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.OAUTH", asked.getAction());
        // Answers as the box would: RESULT_OK with the player's code in the code extra.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("code", player.code));
        assertEquals(player.uid, Sdk.await(login.done).user.getUid());
    }

    @Test
    public void switchAccountLogsAnotherPlayerIn() throws Exception {
        // Logs a first player in, so the switch replaces an existing account.
        Sdk.login(game, "甲");
        Users.Player other = Sdk.server().users().add("乙");
        OperateCenter.getInstance().switchAccount(game, login);
        Sdk.signIn(Sdk.page(game), other.code);
        Sdk.await(login.done);
        // Exactly one switch must reach the init listener, and it must carry the second player.
        assertEquals(1, events.switched.size());
        assertEquals(other.uid, events.switched.get(0).getUid());
        assertEquals(other.uid, OperateCenter.getInstance().getCurrentAccount().getUid());
    }

    @Test
    public void syncReplyAsksFirstAndLogsInAfterOk() throws Exception {
        Users.Player player = Sdk.server().users().add("同步用户");
        // Marks the code with 102; the test expects a ConfirmDialog to show before login finishes.
        Sdk.server().users().mark(player.code, 102);
        OperateCenter.getInstance().login(game, login);
        Sdk.signIn(Sdk.page(game), player.code);
        // Polls for at most 500 rounds of 10 ms of looper time plus 10 ms of sleep, because the
        // dialog shows only after the sign-in reply is handled.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof ConfirmDialog); i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing has been reported yet; the login waits on the dialog.
        assertNull(login.done.get());
        // Clicking the button with id m4399_id_tv_negative is expected to let the login go on with
        // the same player.
        dialog.findViewById(ResourceHelper.id("m4399_id_tv_negative")).performClick();
        assertEquals(player.uid, Sdk.await(login.done).user.getUid());
    }

    @Test
    public void kickOutFromABackgroundThreadLogsOutOnTheMainThread() throws Exception {
        Sdk.login(game, "丙");
        // kickOut is called from a plain thread to check that its effects land on the main looper.
        Thread script = new Thread(new Runnable() {
            @Override
            public void run() {
                AccountManager.kickOut(game, 606, "账号已在别处登录");
            }
        });
        script.start();
        script.join();
        // Still logged in right after join, because nothing has run on the main looper yet.
        assertTrue(OperateCenter.getInstance().isLogin());
        // Running the looper for 10 ms lets the logout run; it must then clear the login, tell the
        // Events listener true and show the given message as a toast.
        Sdk.idle(10);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertTrue(events.logout);
        assertEquals("账号已在别处登录", ShadowToast.getTextOfLatestToast());
    }
}
