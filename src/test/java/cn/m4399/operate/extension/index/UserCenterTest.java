/*
 * Robolectric tests for the user-center pages and the game-box entry points of `OperateCenter`.
 * They cover action support codes, the index dialog and its ready call, the notice red dot,
 * account switch and kick-out from the page bridge, a recommended item opened from a non-main
 * thread, coupons, gift routing into the box, and the box download. `setUp` initialises `Sdk` with
 * a kept `Events`, logs a player in, and keeps the server origin and this game's id, which
 * together form the expected page URLs. Helpers find `WebView`s in a `Dialog` or an `Activity`,
 * invoke bridge methods with arguments, wait for a given last-loaded URL, and fire
 * `onPageFinished` by hand.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.Users;
import cn.m4399.operate.support.ResourceHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Package of the box; the gift test registers and then removes its router, and the download
     * test removes it.
     */
    private static final String BOX = "com.m4399.gamecenter";
    private Activity game;
    private String origin;
    private String gameId;
    private User player;
    /**
     * Passed to `Sdk.init`, so the test can read the account-switch events it records.
     */
    private final Sdk.Events events = new Sdk.Events();

    @Before
    public void setUp() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        Sdk.init(game, events);
        player = Sdk.login(game, "用户中心玩家").user;
        // The login page has closed: the game is in front again.
        controller.pause().resume();
        origin = Sdk.server().origin();
        // This game's id from the server's games record; expected URLs end with `?game=` followed
        // by it.
        gameId = Sdk.server().games().add(Sdk.GAME_KEY).id;
    }

    private static WebView web(Object page) {
        int id = ResourceHelper.id("m4399_native_webview");
        // The `WebView` is found in either a `Dialog` or an `Activity`; any other object is cast
        // to `Activity`.
        return page instanceof Dialog ? (WebView) ((Dialog) page).findViewById(id) : ((Activity) page).findViewById(id);
    }

    private static String url(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    private static Object call(WebView web, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        // Picks the first public method with a matching name, whatever its parameters, and passes
        // `args` through. If none matches, it throws `AssertionError("bridge.method")`.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError(name + "." + method);
    }

    private static void waitFor(WebView web, String url) throws InterruptedException {
        // Polls up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds, then asserts so a
        // timeout shows the last URL.
        for (int i = 0; i < 1000 && !url.equals(url(web)); i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        assertEquals(url, url(web));
    }

    private static void pageFinished(WebView web) {
        // Reports the last loaded URL as finished to the page's `WebViewClient`.
        shadowOf(web).getWebViewClient().onPageFinished(web, url(web));
    }

    private UserCenterDialog openIndex() {
        // The action must report 0; the index it opens is the latest dialog.
        assertEquals(0, OperateAction.perform(OperateAction.USER_CENTER));
        return (UserCenterDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertPrompt(String message) {
        // Compares the latest dialog's message with the string resource named by `message`.
        TextView text = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_component_tv_message"));
        assertEquals(ResourceHelper.getString(message), text.getText().toString());
    }

    @Test
    public void userCenterActionOpensTheIndexAtTheConfigUrlAndReadyMarksItLoaded() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        OpeResultListener listener = new OpeResultListener() {
            @Override
            public void onResult(int code, String msg) {
                codes.add(code);
            }
        };
        // `support` reports one code per action to the listener: 0 for `USER_CENTER` and 3 for an
        // unknown action, which `perform` also returns.
        OperateAction.support(OperateAction.USER_CENTER, listener);
        OperateAction.support("no.such.action", listener);
        assertEquals("[0, 3]", codes.toString());
        assertEquals(3, OperateAction.perform("no.such.action"));

        UserCenterDialog index = openIndex();
        WebView web = web(index);
        // The index opens at the user-center URL with this game's id and is not loaded until the
        // page calls `ready`.
        assertEquals(origin + "/usercenter/index.html?game=" + gameId, url(web));
        assertFalse(index.isPageLoaded());
        call(web, "opeNativeApi", "ready");
        assertTrue(index.isPageLoaded());
        // After `ready`, the last load is the script call that tells the page it was opened for
        // the first time.
        assertEquals("javascript:window.opeApi.onFirstOpenWindow();", url(web));
    }

    @Test
    public void unreadNoticeTurnsTheRedDotOnAndAReadOneDoesNot() throws Exception {
        // Adds an unread notice for this player and keeps its id for the later `readNotice` call.
        String id = Sdk.server().userCenter().notice(player.getUid(), "停服维护公告");
        UserCenterDialog index = openIndex();
        WebView indexWeb = web(index);
        // `showUserCenter` hides the index dialog and opens a corner page on the same index URL.
        call(indexWeb, "opeNativeApi", "showUserCenter");
        assertFalse(index.isShowing());
        OperateActivity corner = Sdk.page(game);
        WebView web = web(corner);
        assertEquals(origin + "/usercenter/index.html?game=" + gameId, url(web));

        // Once the corner page finishes loading, the unread notice leads to the red-dot script
        // call.
        pageFinished(web);
        waitFor(web, "javascript:window.msgRedDotVisible();");

        // After the notice is marked read, `about:blank` serves as a marker: if a second finished
        // load changed the URL within about a second, the red dot would have been asked for again.
        call(indexWeb, "opeNativeApi", "readNotice", id);
        web.loadUrl("about:blank");
        pageFinished(web);
        for (int i = 0; i < 100; i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        assertEquals("about:blank", url(web));

        // Back from the corner page shows the index again.
        corner.onBackPressed();
        // Back on the corner page shows the index dialog again.
        assertTrue(index.isShowing());
    }

    @Test
    public void switchAccountFromThePageLogsAnotherPlayerInAndRefreshesIt() throws Exception {
        Users.Player other = Sdk.server().users().add("另一个玩家");
        call(web(openIndex()), "opeNativeApi", "showUserCenter");
        WebView web = web(Sdk.page(game));

        // The page's `switchAccount` opens the login page, and signing in with the other player's
        // code ends with the page's `userRefresh` call.
        call(web, "personalCenter", "switchAccount");
        Sdk.signIn(Sdk.page(game), other.code);
        waitFor(web, "javascript:window.userRefresh();");
        assertEquals(other.uid, OperateCenter.getInstance().getCurrentAccount().getUid());
        // Exactly one switch event is recorded, and it carries the new player.
        assertEquals(1, events.switched.size());
        assertEquals(other.uid, events.switched.get(0).getUid());

        // `kickOut` takes JSON whose `toast` value is shown after the player is logged out.
        call(web, "accountAction", "kickOut", "{\"toast\":\"账号已在别处登录\"}");
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("账号已在别处登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendedItemWithoutTheBoxRouterOpensInADialogFromTheBridgeThread() throws Exception {
        call(web(openIndex()), "opeNativeApi", "showUserCenter");
        final WebView web = web(Sdk.page(game));
        final String item = origin + "/usercenter/recommend.html";
        final Exception[] failure = new Exception[1];
        // The bridge method runs on its own thread. Any exception is stored in `failure` so the
        // test thread can assert on it after `join`.
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    call(web, "personalCenter", "recommendItemClick", "{\"name\":\"推荐\",\"url\":\"" + item + "\",\"id\":1}");
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        bridge.start();
        bridge.join();
        assertNull(failure[0]);
        // Idling lets the work the bridge thread handed over run, so the dialog exists before it
        // is checked.
        Sdk.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no router registered in this class, the item opens in a `UserCenterHtmlDialog` on
        // the item's URL.
        assertTrue(dialog instanceof UserCenterHtmlDialog && dialog.isShowing());
        assertEquals(item, url(web(dialog)));
    }

    @Test
    public void showCouponOpensTheCouponPage() throws Exception {
        // The coupon page opens as a `UserCenterDialog` at the coupon URL with this game's id.
        OperateCenter.getInstance().showCoupon(game);
        UserCenterDialog dialog = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertEquals(origin + "/coupon/index.html?game=" + gameId, url(web(dialog)));
    }

    @Test
    public void showGiftRoutesIntoTheBoxOrOffersItsUpgradeOrDownload() throws Exception {
        // With no router registered yet, `showGift` shows the box-update prompt.
        OperateCenter.getInstance().showGift(game);
        assertPrompt("m4399_ope_game_box_update");

        ResolveInfo router = new ResolveInfo();
        router.activityInfo = new ActivityInfo();
        router.activityInfo.packageName = BOX;
        router.activityInfo.name = "RouterActivity";
        PackageManager pm = game.getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.ROUTER").setPackage(BOX), router);
        // Drains earlier starts so that the next started activity is the one `showGift` launched.
        while (shadowOf(game).getNextStartedActivity() != null) {
            continue;
        }
        OperateCenter.getInstance().showGift(game);
        // The gift route carries the game id and the player's uid.
        Intent gift = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", gift.getAction());
        assertEquals("gift/activity", gift.getStringExtra("routerUrl"));
        assertEquals(gameId, gift.getStringExtra("game_id"));
        assertEquals(player.getUid(), gift.getStringExtra("uid"));

        // With the box package gone, the gift asks about downloading the box instead.
        shadowOf(pm).removePackage(BOX);
        OperateCenter.getInstance().showGift(game);
        assertPrompt("m4399_ope_game_box_down_msg_ask");
    }

    @Test
    public void startGameBoxWithoutTheBoxOffersItsDownload() throws Exception {
        shadowOf(game.getPackageManager()).removePackage(BOX);
        OperateCenter.getInstance().startGameBox(game);
        assertPrompt("m4399_ope_game_box_down_msg_ask");

        // ActionDialog shows the positive action ("download") in the view named negative.
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_id_tv_negative")).performClick();
        // The download id is saved in the `m4399_downloads` preferences, keyed by the APK URL (-1
        // if missing). The queued `DownloadManager` request under that id has this URL.
        String apk = origin + "/download/gamebox.apk";
        long id = game.getSharedPreferences("m4399_downloads", Context.MODE_PRIVATE).getLong(apk, -1);
        DownloadManager manager = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(apk, shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
    }
}
