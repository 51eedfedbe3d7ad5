/*
 * Exercises the slider captcha shown during login when the server marks the player's code with
 * 101, 103 or 104. signInMarked keeps the player and the login page in fields, signs in and waits
 * until the dialog shows a captcha. The tests then drag the seek bar with synthetic touch events,
 * read the server's latest captcha to learn where the gap is, and check whether the login finishes
 * or the dialog stays open. Each wait polls the latest dialog or the server while running the main
 * looper.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.Captchas;
import cn.m4399.operate.stub.Users;
import cn.m4399.operate.support.ResourceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    private Activity game;
    private final Sdk.Login login = new Sdk.Login();
    /**
     * Set by signInMarked, so tests can check the login page after the dialog closes.
     */
    private OperateActivity page;
    private Users.Player player;

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
    }

    /** Log in with a code the server marks for {@code verify}; gives the dialog once it shows a captcha. */
    private Dialog signInMarked(int verify) throws Exception {
        player = Sdk.server().users().add("验证" + verify);
        Sdk.server().users().mark(player.code, verify);
        OperateCenter.getInstance().login(game, login);
        page = Sdk.page(game);
        Sdk.signIn(page, player.code);
        // A null old lets any captcha that is shown count.
        return captchaShown(null);
    }

    /** Wait until the latest dialog shows a captcha other than {@code old}. */
    private static Dialog captchaShown(Captchas.Captcha old) throws Exception {
        // At most 500 rounds of 20 ms of looper time and 10 ms of sleep. It returns once the
        // captcha view is visible and the server's latest captcha is another object than old,
        // compared by identity, so a refreshed captcha is noticed even if it looks the same.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View block = dialog == null ? null : dialog.findViewById(ResourceHelper.id("m4399_seek_captcha_view"));
            Captchas.Captcha latest = Sdk.server().captchas().latest();
            if (block != null && block.getVisibility() == View.VISIBLE && latest != old) {
                return dialog;
            }
            Sdk.idle(20);
            Thread.sleep(10);
        }
        throw new AssertionError("no captcha shown");
    }

    /** Drag the slider from its start until the block reaches {@code target} in the 544 space. */
    private static void drag(Dialog dialog, int target) {
        View bar = dialog.findViewById(ResourceHelper.id("m4399_seek_captcha_bar"));
        BlockContainer block = (BlockContainer) dialog.findViewById(ResourceHelper.id("m4399_seek_captcha_view"));
        // The touch starts at half the bar's height on both axes, near the left end where the
        // slider begins.
        float y = bar.getHeight() / 2f;
        float x = y;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        // Moves right one pixel at a time until the block's offset, scaled into the 544-wide space
        // as offset * 544 / w, reaches target, or until x passes the bar's width. With w 272 and
        // target 100, the loop stops once the offset reaches 50.
        while (block.getOffset() * 544 / block.getW() < target && x < bar.getWidth()) {
            touch(bar, MotionEvent.ACTION_MOVE, ++x, y);
        }
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }

    /** The captcha's title, once loaded. */
    private static String title(Dialog dialog) throws InterruptedException {
        TextView title = (TextView) dialog.findViewById(ResourceHelper.id("m4399_seek_captcha_title"));
        // The title is filled in after the captcha loads, so this waits at most 500 rounds for
        // non-empty text.
        for (int i = 0; i < 500 && title.getText().length() == 0; i++) {
            Sdk.idle(20);
            Thread.sleep(10);
        }
        return title.getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void draggingToTheGapLogsIn() throws Exception {
        Dialog dialog = signInMarked(101);
        assertTrue(dialog.isShowing());
        assertEquals("拖动滑块，完成安全验证", title(dialog));

        // Drags to the gap the server chose; login must then finish with the player, the dialog
        // must close and the login page must finish.
        drag(dialog, Sdk.server().captchas().latest().x);
        Sdk.await(login.done);
        assertTrue(login.ok);
        assertEquals(player.uid, login.user.getUid());
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void wrongOffsetShowsANewCaptcha() throws Exception {
        Dialog dialog = signInMarked(104);
        Captchas.Captcha first = Sdk.server().captchas().latest();
        // Aims 60 away from the gap, on the side that stays in range: below when x is at least
        // 200, above otherwise. For x 250 the target is 190; for x 120 it is 180.
        drag(dialog, first.x >= 200 ? first.x - 60 : first.x + 60);

        // The same dialog must show a fresh captcha, and no login result may have come.
        assertEquals(dialog, captchaShown(first));
        assertTrue(dialog.isShowing());
        assertNull(login.done.get());
    }

    @Test
    public void theBarAnimatesBackToWhereAJumpPutsIt() throws Exception {
        BlockSeekBar bar = (BlockSeekBar) signInMarked(104).findViewById(ResourceHelper.id("m4399_seek_captcha_bar"));
        // Records the progress a jump to 300 gives, resets to 0 and animates to 300; after 500 ms
        // of looper time the private progress field, read by reflection, must hold the same value.
        bar.jumpToProgress(300);
        int jumped = ReflectionHelpers.getField(bar, "progress");
        bar.jumpToProgress(0);
        bar.animateToProgress(300);
        Sdk.idle(500);
        assertEquals(jumped, (int) ReflectionHelpers.getField(bar, "progress"));
    }

    @Test
    public void cancelClosesTheDialogAndKeepsTheLoginPage() throws Exception {
        // With this text taken off the server, the title is expected to be the local
        // m4399_sdk_captcha_captcha string; finally puts the text back so the server answers as
        // before.
        String text = Sdk.server().captchas().texts.remove("sdk_captcha_captcha");
        Dialog dialog;
        try {
            dialog = signInMarked(103);
            assertEquals(ResourceHelper.getString("m4399_sdk_captcha_captcha"), title(dialog));
        } finally {
            Sdk.server().captchas().texts.put("sdk_captcha_captcha", text);
        }
        // Closing dismisses the dialog but leaves the login page open on the OAuth URL, with no
        // result reported.
        dialog.findViewById(ResourceHelper.id("m4399_ope_verify_close")).performClick();
        Sdk.idle(500);

        assertFalse(dialog.isShowing());
        assertFalse(page.isFinishing());
        assertNull(login.done.get());
        WebView web = page.findViewById(ResourceHelper.id("m4399_native_webview"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/openapiv2/oauth.html"));
    }
}
