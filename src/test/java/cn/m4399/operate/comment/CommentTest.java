/*
 * Robolectric tests for the comment prompt that `OperateCenter.comment` opens in an
 * `OperateActivity` over a plain game activity. `setUp` initialises `Sdk`, logs a player in, and
 * reads the server's prompt for `GAME_KEY`, so assertions compare against its texts and limits. It
 * also registers a resolver for the box router intent so that router launches resolve. Tests call
 * `open` first, because `view`, `clickTop` and `backFromBox` all read the `page` it sets. They
 * then tap buttons or feed back box results, and check started intents, toasts, whether the page
 * finishes, and the "day,count" strings saved under `CommentDialogFragment`'s keys.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.Comments;
import cn.m4399.operate.stub.Users;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /**
     * Package the router `ResolveInfo` claims; one test removes it to act as an uninstalled box
     * between leaving for it and coming back.
     */
    private static final String BOX = "com.m4399.gamecenter";
    /**
     * Today in yyyy-MM-dd with the default locale, the day part of the saved "day,count" counters,
     * for example `TODAY + ",1"` after a first counted attempt.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    private Activity game;
    private User player;
    /**
     * Server prompt for `GAME_KEY`; its content, button labels, toast texts and the limits `times`
     * and `totalTimes` are what the tests expect to see.
     */
    private Comments.Prompt prompt;
    private OperateActivity page;

    @Before
    public void setUp() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        Sdk.init(game, new Sdk.Events());
        player = Sdk.login(game, "评价玩家").user;
        // Pausing and resuming after login puts the game activity back in the resumed state before
        // any prompt is opened.
        controller.pause().resume();
        prompt = Sdk.server().comments().prompt(Sdk.GAME_KEY);
        // A `ResolveInfo` for the `ROUTER` action restricted to `BOX`, so the package manager
        // resolves the box router intent that the top button and links start.
        ResolveInfo router = new ResolveInfo();
        router.activityInfo = new ActivityInfo();
        router.activityInfo.packageName = BOX;
        router.activityInfo.name = "RouterActivity";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.m4399.gamecenter.action.ROUTER").setPackage(BOX), router);
    }

    private void open() throws Exception {
        // The prompt page is taken from the game through `Sdk.page` right after `comment()` starts
        // it.
        OperateCenter.getInstance().comment(game);
        page = Sdk.page(game);
    }

    private View view(String id) {
        return page.findViewById(ResourceHelper.id(id));
    }

    private Intent clickTop() {
        view("m4399_ope_id_btn_top").performClick();
        // Returns the intent the top button started for result; if the click started nothing,
        // reading `.intent` throws a `NullPointerException`.
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    private void backFromBox(Intent box) {
        // Delivers `RESULT_OK` with no data to the page as if the activity started with that
        // intent had returned.
        shadowOf(page).receiveResult(box, Activity.RESULT_OK, null);
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Polls up to 500 rounds of `Sdk.idle(10)` plus a 10 ms sleep, about five seconds, then
        // asserts so a timeout reports the actual latest toast.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void assertNoPrompt() throws InterruptedException {
        // Asks for the prompt again, lets about 1.5 s of SDK work run, then drains every activity
        // the game started and fails if any of them is `OperateActivity`.
        OperateCenter.getInstance().comment(game);
        for (int i = 0; i < 150; i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        Intent next;
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            assertFalse(OperateActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void commentShowsTheServersPromptWhoseLinksAndTopButtonOpenPages() throws Exception {
        open();
        // The message view's text is read by reflection from its field named `text`.
        assertEquals(prompt.content, ReflectionHelpers.getField(view("m4399_ope_id_atv_message"), "text"));
        assertEquals(prompt.top, ((Button) view("m4399_ope_id_btn_top")).getText().toString());
        assertEquals(prompt.negative, ((Button) view("m4399_ope_id_btn_negative")).getText().toString());
        assertEquals(prompt.positive, ((Button) view("m4399_ope_id_btn_positive")).getText().toString());
        assertEquals(View.VISIBLE, view("m4399_ope_id_iv_close").getVisibility());
        assertEquals(View.VISIBLE, view("m4399_ope_id_line").getVisibility());

        // A tapped link: a web address opens the SDK's web page, anything else a box route.
        Object label = ReflectionHelpers.getField(view("m4399_ope_id_atv_message"), "labelClickListener");
        String rules = "https://m.api.example/comment/rules.html";
        ((CommentDialogFragment) label).onResult(new AlResult<>(AlResult.OK, rules));
        // The started activity is built and set up so its `WebView` can show which URL it loaded.
        OperateActivity web = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals(rules, shadowOf((WebView) web.findViewById(ResourceHelper.id("m4399_native_webview")))
                .getLastLoadedUrl());
        ((CommentDialogFragment) label).onResult(new AlResult<>(AlResult.OK, "gamehub/activity"));
        assertEquals("gamehub/activity", shadowOf(page).getNextStartedActivity().getStringExtra("routerUrl"));

        // The top button starts the box router on the game-detail route for this game, on tab
        // index 3, for the logged-in player, and leaves the prompt open.
        Intent box = clickTop();
        assertEquals("com.m4399.gamecenter.action.ROUTER", box.getAction());
        assertEquals("gamedetail/activity", box.getStringExtra("routerUrl"));
        assertEquals(Sdk.server().games().add(Sdk.GAME_KEY).id, box.getStringExtra("game_id"));
        assertEquals(3, box.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));
        assertEquals(player.getUid(), box.getStringExtra("uid"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void backFromTheBoxAsksTheServerWhetherThePlayerCommented() throws Exception {
        open();
        // The server has no comment from this player yet, so coming back shows the `unComment`
        // toast and keeps the page.
        backFromBox(clickTop());
        awaitToast(prompt.unComment);
        assertFalse(page.isFinishing());

        // 6.10 is newer than 6.7, so that box is asked too.
        Sdk.installGameBox("6.10.0.0");
        // Without a reset, the latest toast already equals `unComment` and `awaitToast` would pass
        // before the second answer arrives.
        ShadowToast.reset();
        backFromBox(clickTop());
        awaitToast(prompt.unComment);
        assertFalse(page.isFinishing());

        // Once the server records a comment, coming back shows `commentSuccess`, closes the page
        // and writes today's try counter as `TODAY + ",1"`.
        Sdk.server().comments().commented(Sdk.GAME_KEY, player.getUid(), true);
        backFromBox(clickTop());
        awaitToast(prompt.commentSuccess);
        assertTrue(page.isFinishing());
        assertEquals(TODAY + ",1", SharedPrefs.getString(CommentDialogFragment.keyExperienceAgainTimes, ""));
    }

    @Test
    public void backFromAnOlderOrRemovedBoxCountsAsCommented() throws Exception {
        // With an older box installed, the success toast is checked at once with no waiting, so
        // this return is settled without a server reply.
        Sdk.installGameBox("6.6.0.0");
        open();
        backFromBox(clickTop());
        assertEquals(prompt.commentSuccess, ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        // Second round: the box package disappears between leaving and returning, and the page
        // still closes.
        open();
        Intent box = clickTop();
        shadowOf(game.getPackageManager()).removePackage(BOX);
        backFromBox(box);
        assertTrue(page.isFinishing());
    }

    @Test
    public void negativeOnTheLimitDayKeepsThePromptAway() throws Exception {
        // The not-prompt counter is seeded on an old day at one below `totalTimes`. One negative
        // tap stores today at `totalTimes`; for example, a limit of 3 turns `",2"` into `TODAY +
        // ",3"`, and no prompt opens afterwards.
        SharedPrefs.putString(CommentDialogFragment.keyNotPromptTimes, "2000-01-01," + (prompt.totalTimes - 1));
        open();
        view("m4399_ope_id_btn_negative").performClick();
        assertTrue(page.isFinishing());
        assertEquals(TODAY + "," + prompt.totalTimes, SharedPrefs.getString(CommentDialogFragment.keyNotPromptTimes, ""));
        assertNoPrompt();
    }

    @Test
    public void positiveAndCloseCountTodaysAttemptsUntilThePromptStopsForTheDay() throws Exception {
        // Today's try counter starts at `times - 2`, and the positive and close taps each add one.
        // For example, with `times` = 5 it goes 3 → 4 → 5, after which no prompt opens. The
        // not-prompt counter also ends at `TODAY + ",1"`.
        SharedPrefs.putString(CommentDialogFragment.keyExperienceAgainTimes, TODAY + "," + (prompt.times - 2));
        open();
        view("m4399_ope_id_btn_positive").performClick();
        assertTrue(page.isFinishing());
        open();
        view("m4399_ope_id_iv_close").performClick();
        assertTrue(page.isFinishing());
        assertEquals(TODAY + "," + prompt.times, SharedPrefs.getString(CommentDialogFragment.keyExperienceAgainTimes, ""));
        assertEquals(TODAY + ",1", SharedPrefs.getString(CommentDialogFragment.keyNotPromptTimes, ""));
        assertNoPrompt();
    }

    @Test
    public void aUserSwitchClosesThePrompt() throws Exception {
        open();
        // A second player is added on the server and signed in through the login page that
        // `switchAccount` opens; once `login.done` completes, the prompt has closed.
        Users.Player other = Sdk.server().users().add("另一位玩家");
        Sdk.Login login = new Sdk.Login();
        OperateCenter.getInstance().switchAccount(game, login);
        Sdk.signIn(Sdk.page(game), other.code);
        Sdk.await(login.done);
        assertTrue(page.isFinishing());
    }
}
