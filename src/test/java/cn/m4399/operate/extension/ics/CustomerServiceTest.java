/*
 * Robolectric tests for customer-service pages. They cover the complaint page opened by the
 * `CUSTOMER_SERVICE` action, the service desk reached from its icon, the toast when the complaint
 * entry is missing, the complaint page opened from the user-center corner page, and the
 * report-violation dialog. `setUp` initialises `Sdk`, logs a player in and keeps the server
 * origin, from which expected URLs are built. Helpers find views in either a `Dialog` or an
 * `Activity`, read a `WebView`'s last loaded URL, and invoke JavaScript bridge methods by
 * reflection as page script would.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.stub.CustomerService;
import cn.m4399.operate.support.ResourceHelper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    private Activity game;
    /**
     * Server origin; the complaint and desk URLs the tests expect start with it.
     */
    private String origin;
    private User player;

    @Before
    public void setUp() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        Sdk.init(game, new Sdk.Events());
        player = Sdk.login(game, "客服玩家").user;
        controller.pause().resume();
        origin = Sdk.server().origin();
    }

    private static View view(Object page, String id) {
        int res = ResourceHelper.id(id);
        // Pages are typed `Object` and dispatched by `instanceof`; anything that is not a `Dialog`
        // is cast to `Activity`.
        return page instanceof Dialog ? ((Dialog) page).findViewById(res) : ((Activity) page).findViewById(res);
    }

    private static String url(Object page) {
        return shadowOf((WebView) view(page, "m4399_native_webview")).getLastLoadedUrl();
    }

    private static Object call(Object page, String name, String method) throws Exception {
        // The bridge object is looked up by its JavaScript name. `getMethod` finds only a public
        // method with no parameters.
        Object bridge = shadowOf((WebView) view(page, "m4399_native_webview")).getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(bridge);
    }

    /** Let replies and posted work arrive for about a second, or until {@code view} shows. */
    private static void settle(View view) throws InterruptedException {
        // With a null view the loop always runs all 100 rounds, about one second; otherwise it
        // stops once the view is visible.
        for (int i = 0; i < 100 && (view == null || view.getVisibility() != View.VISIBLE); i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
    }

    private OperateActivity complaintPage() throws Exception {
        // The action must report 0 before the page is fetched.
        assertEquals(0, OperateAction.perform(OperateAction.CUSTOMER_SERVICE));
        return Sdk.page(game);
    }

    private String complaintUrl() {
        // Expected complaint URL, for example origin + `"/ics/complaint.html?game_key="` + key +
        // `"&sdk_version="` + version.
        return origin + "/ics/complaint.html?game_key=" + Sdk.GAME_KEY + "&sdk_version=" + AppConfigs.SDK_VERSION;
    }

    @Test
    public void customerServiceActionOpensTheComplaintPageAndItsSuccessClosesIt() throws Exception {
        OperateActivity page = complaintPage();
        assertEquals(complaintUrl(), url(page));
        assertEquals("投诉建议", ((TextView) view(page, "m4399_nav_title")).getText().toString());

        // The page script's success callback is replayed; after one idle the page is finishing.
        call(page, "CommitComplaintsSuccess", "onCommitSuccess");
        Sdk.idle(10);
        assertTrue(page.isFinishing());
    }

    @Test
    public void serviceToolOpensTheDeskAndTheBackArrowGoesBack() throws Exception {
        OperateActivity page = complaintPage();
        view(page, "m4399_ope_id_iv_service").performClick();
        OperateActivity desk = Sdk.page(game);
        assertEquals(AppConfigs.get().config().service.url, url(desk));
        // The desk page loads the configured service URL and hosts `CustomerServiceFragment54` as
        // its first fragment.
        assertTrue(desk.getSupportFragmentManager().getFragments().get(0) instanceof CustomerServiceFragment54);

        view(page, "m4399_nav_return").performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFailedEntryLoadOpensNothingAndSaysWhy() throws Exception {
        CustomerService service = Sdk.server().customerService();
        // The complaint entry is removed from the server's entries, and the `finally` block puts
        // it back even when an assertion fails.
        String[] entry = service.entries.remove("complaintAdd");
        try {
            // Draining earlier starts, such as the login page, lets the later null check see only
            // what this action started.
            while (shadowOf(game).getNextStartedActivity() != null) {
                continue;
            }
            // The action still reports 0; the failure shows only as the entry-missing toast, with
            // no page started.
            assertEquals(0, OperateAction.perform(OperateAction.CUSTOMER_SERVICE));
            settle(null);
            assertEquals(ResourceHelper.getString("m4399_ope_ics_entry_missing"), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            service.entries.put("complaintAdd", entry);
        }
    }

    @Test
    public void cornerComplaintPageOpensFromTheUserCenterItsDeskAndGoesBackOrToTheGame() throws Exception {
        OperateAction.perform(OperateAction.USER_CENTER);
        // The user-center dialog's `showUserCenter` bridge call opens the corner page that hosts
        // the feedback entry.
        call(ShadowDialog.getLatestDialog(), "opeNativeApi", "showUserCenter");
        OperateActivity corner = Sdk.page(game);

        // From the corner page, feedback opens the complaint URL inside `FeedbackFragment`, and
        // its service icon opens the desk without closing it.
        call(corner, "personalCenter", "feedbackClick");
        OperateActivity page = Sdk.page(game);
        assertEquals(complaintUrl(), url(page));
        assertTrue(page.getSupportFragmentManager().getFragments().get(0) instanceof FeedbackFragment);
        view(page, "m4399_ope_id_iv_service").performClick();
        assertEquals(AppConfigs.get().config().service.url, url(Sdk.page(game)));
        assertFalse(page.isFinishing());
        view(page, "m4399_nav_return").performClick();
        assertTrue(page.isFinishing());

        // The to-game button finishes both the complaint page and the corner page behind it.
        call(corner, "personalCenter", "feedbackClick");
        page = Sdk.page(game);
        view(page, "m4399_ope_id_tv_to_game").performClick();
        Sdk.idle(10);
        assertTrue(page.isFinishing());
        assertTrue(corner.isFinishing());
    }

    @Test
    public void reportViolationOpensTheReportPageWithItsArgumentsAndTheDesk() throws Exception {
        // Insertion order is kept; the two entries are expected back as fields of the dialog's
        // JSON argument.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("role_name", "剑客");
        info.put("server_id", "s1");
        OperateCenter.getInstance().reportViolation(game, info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("https://m.api.example/openapiv2/report-violation.html?sdk_version=" + AppConfigs.SDK_VERSION,
                url(dialog));
        // The bridge's `arg()` returns JSON that combines the game key, the player's state and the
        // given info entries.
        JSONObject arg = new JSONObject((String) call(dialog, "reportViolationNatives", "arg"));
        assertEquals(Sdk.GAME_KEY, arg.getString("game_key"));
        assertEquals(player.getState(), arg.getString("state"));
        assertEquals("剑客", arg.getString("role_name"));
        assertEquals("s1", arg.getString("server_id"));

        View service = view(dialog, "m4399_ope_id_iv_service");
        // The service icon is waited for up to about a second, until it is visible.
        settle(service);
        assertEquals(View.VISIBLE, service.getVisibility());
        service.performClick();
        String desk = url(Sdk.page(game));
        // Only the start of the desk URL is fixed, up to `&device=`; the device value is not
        // checked.
        assertTrue(desk, desk.startsWith(origin + "/service/desk.html?uid=" + player.getUid() + "&device="));

        // Success from the page script dismisses the dialog.
        call(dialog, "CommitComplaintsSuccess", "onCommitSuccess");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutACustomerDeskTheServiceIconStaysHiddenAndToGameCloses() throws Exception {
        CustomerService service = Sdk.server().customerService();
        // Without a desk the icon stays `INVISIBLE` after a full one-second settle; the `finally`
        // block sets `desk` back to true.
        service.desk = false;
        try {
            OperateCenter.getInstance().reportViolation(game, null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            settle(null);
            assertEquals(View.INVISIBLE, view(dialog, "m4399_ope_id_iv_service").getVisibility());
            view(dialog, "m4399_ope_id_tv_to_game").performClick();
            assertFalse(dialog.isShowing());
        } finally {
            service.desk = true;
        }
    }
}
