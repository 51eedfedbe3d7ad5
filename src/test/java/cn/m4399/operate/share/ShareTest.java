/*
 * Drives the share sheet end to end under Robolectric: each test starts from a game activity that
 * has initialised the SDK, logged a player in and opened the sheet. The tests then read the
 * sheet's two grids, tap their cells, and check toasts, dialogs, started intents, a cached file
 * and media-store rows. The helpers find views by resource name through ResourceHelper, so they
 * depend on the sheet's layout ids. Results that arrive later are awaited by polling Sdk.idle with
 * short sleeps instead of a single idle.
 */
package cn.m4399.operate.share;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.Shares;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Activity game;
    private OperateActivity sheet;

    @Before
    public void setUp() throws Exception {
        // Order matters: init, then a successful login, then share, since sharing without a
        // logged-in player opens no sheet (see the last test); sheet holds the page that share
        // opened.
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
        assertTrue(Sdk.login(game, "分享玩家").ok);
        OperateCenter.getInstance().share(game);
        sheet = Sdk.page(game);
    }

    /**
     * side is "internal" or "external" and is appended to the grid id; the lookup runs on each
     * call, so it follows a sheet reopened into the sheet field.
     */
    private GridView grid(String side) {
        return sheet.findViewById(ResourceHelper.id("m4399_ope_id_gv_share_" + side));
    }

    /**
     * Labels are joined with commas only between them, so three cells give "a,b,c" and an empty
     * grid gives ""; each cell is built through the adapter's getView with no recycled view.
     */
    private String names(String side) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid(side).getCount(); i++) {
            TextView name = grid(side).getAdapter().getView(i, null, grid(side))
                    .findViewById(ResourceHelper.id("m4399_ope_id_tv_share_name"));
            names.append(names.length() == 0 ? "" : ",").append(name.getText());
        }
        return names.toString();
    }

    private void tap(String side, int position) {
        // Clicks with no cell view and the position as the item id, which reaches the grid's
        // item-click listener without laying cells out.
        grid(side).performItemClick(null, position, position);
    }

    private void install(String pkg) {
        // A bare PackageInfo is enough for the shadow package manager to report the package as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    private String prompt() {
        // Reads the message of the dialog shown last, so it must follow the tap that shows one.
        TextView message = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_component_tv_message"));
        return message.getText().toString();
    }

    @Test
    public void sheetListsTheServersLinkChannels() throws Exception {
        TextView title = sheet.findViewById(ResourceHelper.id("m4399_ope_id_tv_share_title"));
        // The title must equal the server's share config title, and both grids must list exactly
        // these labels in this order.
        assertEquals(Sdk.server().shares().title, title.getText().toString());
        assertEquals("动态,群组,私信", names("internal"));
        assertEquals("生成图片,QQ好友,QQ空间,微信好友,朋友圈", names("external"));
    }

    @Test
    public void weChatShareGoesToTheGameBoxAndItsAnswerClosesTheSheet() {
        // Makes the game box's share action resolvable, so only the missing WeChat package stands
        // between the tap and the hand-off.
        Intent share = new Intent("com.m4399.gamecenter.action.SHARE").setPackage("com.m4399.gamecenter");
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "Share";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(share, box);
        // Position 3 is the fourth external label, the WeChat-friends cell; without com.tencent.mm
        // it only shows a toast.
        tap("external", 3);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        tap("external", 3);
        // With WeChat installed, the tap starts the box for a result, carrying channel "wxhy", the
        // current player's uid and token, and a shareData JSON that repeats the uid.
        Intent sent = shadowOf(sheet).getNextStartedActivityForResult().intent;
        UserModel user = AppConfigs.get().currentUser();
        assertEquals("com.m4399.gamecenter.action.SHARE", sent.getAction());
        assertEquals("wxhy", sent.getStringExtra("to_channel"));
        assertEquals("game", sent.getStringExtra("content_type"));
        assertEquals(user.uid, sent.getStringExtra("uid"));
        assertEquals(user.accessToken, sent.getStringExtra("access_token"));
        assertTrue(sent.getStringExtra("shareData").contains("\"uid\":\"" + user.uid + "\""));

        // Answering RESULT_OK to that request must finish the sheet.
        shadowOf(sheet).receiveResult(sent, Activity.RESULT_OK, null);
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void tooOldOrMissingGameBoxIsPrompted() {
        // With the game box as setup leaves it, the first internal cell asks for an update; once
        // the box package is removed, the same tap asks to download it instead.
        tap("internal", 0);
        assertEquals(ResourceHelper.getString("m4399_ope_game_box_update"), prompt());

        shadowOf(game.getPackageManager()).deletePackage("com.m4399.gamecenter");
        tap("internal", 0);
        assertEquals(ResourceHelper.getString("m4399_ope_game_box_down_msg_ask"), prompt());
    }

    @Test
    public void madePictureIsCachedOfferedAndSavedToTheGallery() throws Exception {
        // Position 0 makes the picture; the loop waits up to 500 rounds of idle plus a 10 ms sleep
        // for its PNG under the storage dir.
        tap("external", 0);
        File cached = new File(AppConfig.launchConfig().storageDir(), "pictures/picture.png");
        for (int i = 0; i < 500 && !cached.isFile(); i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        assertTrue(cached.isFile());
        Shares shares = Sdk.server().shares();
        // Once made, the picture's width follows picWidth, and the sheet changes its lists: one
        // internal channel, and saving as the first external cell.
        assertEquals(shares.picWidth, picture().getBitmap().getWidth());
        assertEquals("动态", names("internal"));
        assertEquals("保存图片,QQ好友,微信好友,朋友圈", names("external"));

        // The player can grant only what the manifest asks for.
        String[] asked = game.getPackageManager().getPackageInfo(game.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write permission granted, the first cell now saves: a toast confirms it and exactly
        // one row goes into external images.
        tap("external", 0);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(game.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        // The row read back at id 1 must decode to the same pixels as the shown picture.
        try (InputStream saved = game.getContentResolver().openInputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"))) {
            assertTrue(picture().getBitmap().sameAs(BitmapFactory.decodeStream(saved)));
        }
    }

    /**
     * Polls up to 500 rounds until the view holds a RoundedBitmapDrawable, since the picture is
     * set after the sheet shows.
     */
    private RoundedBitmapDrawable picture() throws InterruptedException {
        ImageView picture = sheet.findViewById(ResourceHelper.id("m4399_ope_id_niv"));
        for (int i = 0; i < 500 && !(picture.getDrawable() instanceof RoundedBitmapDrawable); i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        return (RoundedBitmapDrawable) picture.getDrawable();
    }

    @Test
    public void picturesOnlyConfigMakesThePictureByItself() throws Exception {
        Shares shares = Sdk.server().shares();
        // Empties both channel lists of the server's config before reopening the sheet; finally
        // restores them even if opening fails, because later calls on Sdk.server() see the same
        // lists.
        List<String> box = new ArrayList<>(shares.detailBox);
        List<String> other = new ArrayList<>(shares.detailOther);
        shares.detailBox.clear();
        shares.detailOther.clear();
        try {
            OperateCenter.getInstance().share(game);
            sheet = Sdk.page(game);
        } finally {
            shares.detailBox.addAll(box);
            shares.detailOther.addAll(other);
        }
        // With no box or other channels, the sheet makes the picture by itself and opens in saving
        // mode, its height following picHeight.
        assertEquals("保存图片,QQ好友,微信好友,朋友圈", names("external"));
        assertEquals(shares.picHeight, picture().getBitmap().getHeight());
    }

    @Test
    public void refusedConfigIsToldAndOpensNoSheet() throws Exception {
        // After logout, share is refused: the loop waits for the first toast, which must carry the
        // login-expired message, and no activity may have started.
        OperateCenter.getInstance().logout();
        OperateCenter.getInstance().share(game);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Sdk.idle(10);
            Thread.sleep(10);
        }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }
}
