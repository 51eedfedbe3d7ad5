/*
 * Covers the one-key login screen, which login opens instead of the web page when the device
 * reports a ready SIM with the operator code set by unicomSim and a number the app can read. Each
 * test inits the SDK, sets up the SIM through Robolectric's telephony shadow, calls login and
 * looks for WoLoginActivity among the started intents. The web sign-in page is what the tests
 * expect whenever the screen is skipped or the player leaves it for another way.
 */
package cn.m4399.operate.account.onekey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.support.ResourceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {

    private Activity game;
    /**
     * A second login in the same test uses its own Login, because done keeps the first answer.
     */
    private final Sdk.Login login = new Sdk.Login();

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
    }

    /** A ready Unicom SIM; with {@code number}, readable by the app. */
    private static void unicomSim(String number) {
        // The operator code, the READY state and the line number together describe the SIM, and
        // READ_PHONE_STATE is granted so the number can be read. A null number leaves the SIM
        // ready but without a number, a case the fallback test uses.
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("46001");
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setLine1Number(number);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The one-key screen login opened, shown; null when it opened none. */
    private WoLoginActivity screen() {
        Intent next;
        // Unlike Sdk.page this does not wait: it drains what has been started so far and returns
        // null if none of it is the one-key screen, which lets tests assert that no screen opened.
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(WoLoginActivity.class.getName())) {
                return Robolectric.buildActivity(WoLoginActivity.class, next).setup().get();
            }
        }
        return null;
    }

    private static void click(Activity activity, String id) {
        activity.findViewById(ResourceHelper.id(id)).performClick();
    }

    private void assertWebLoginOpens() throws Exception {
        WebView web = Sdk.page(game).findViewById(ResourceHelper.id("m4399_native_webview"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/openapiv2/oauth.html"));
    }

    @Test
    public void unicomSimShowsTheNumberAndTheAcceptedPromptLogsIn() throws Exception {
        unicomSim("13012345678");
        OperateCenter.getInstance().login(game, login);
        WoLoginActivity screen = screen();
        TextView phone = screen.findViewById(ResourceHelper.id("ct_account_insensitive_phone"));
        // The screen shows the number masked to its first three and last four digits.
        assertEquals("130****5678", phone.getText().toString());
        TextView privacy = screen.findViewById(ResourceHelper.id("ct_auth_privacy_text"));
        // The privacy text must hold exactly two clickable spans.
        assertEquals(2, ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class).length);

        // The click does not log in at once: a PrivacyPromptDialog shows first, and nothing is
        // reported until its confirm button is clicked.
        click(screen, "ct_account_login_btn");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PrivacyPromptDialog);
        assertNull(login.done.get());
        prompt.findViewById(ResourceHelper.id("ct_account_dialog_confirm")).performClick();

        Sdk.await(login.done);
        assertTrue(login.ok);
        assertEquals(0, login.code);
        // The logged-in user carries the same masked number, and the screen is finishing
        // afterwards.
        assertEquals("130****5678", login.user.getPhone());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherWayOpensTheWebLoginAndBackEndsWith80200() throws Exception {
        unicomSim("13012345678");
        OperateCenter.getInstance().login(game, login);
        WoLoginActivity screen = screen();
        // Choosing the other way closes the screen and opens the web login without reporting a
        // result, so the first listener stays empty.
        click(screen, "ct_account_other_login_way");
        assertTrue(screen.isFinishing());
        assertWebLoginOpens();
        assertNull(login.done.get());

        Sdk.Login back = new Sdk.Login();
        OperateCenter.getInstance().login(game, back);
        // Backing out of the screen must end the second login with code 80200 and ok false.
        screen().onBackPressed();
        assertEquals(80200, Sdk.await(back.done).code);
        assertFalse(back.ok);
    }

    @Test
    public void withoutSuchASimOrItsNumberLoginGoesToTheWebPage() throws Exception {
        // With no SIM set up the web page opens and no one-key screen is found.
        OperateCenter.getInstance().login(game, login);
        assertWebLoginOpens();
        assertNull(screen());

        // Same operator and state but no number: the web page is still expected.
        unicomSim(null);
        OperateCenter.getInstance().login(game, new Sdk.Login());
        assertWebLoginOpens();
        assertNull(screen());
    }
}
