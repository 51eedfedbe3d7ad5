/*
 * Robolectric tests of the general jobs: the quit dialog, the activity-detail web page, and the
 * upgrade check, download and install chain. setUp runs init on a fresh game activity. Step
 * records how an upgrade call finished as {code, message, data}. The install test needs an
 * UpgradeInfo from a real check, then a download the test completes through the DownloadManager
 * shadow, before install can succeed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.support.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralJobsTest {

    private Activity game;

    /** Records how an upgrade step ended. */
    static class Step<T> implements UpgradeProgress<T> {
        /**
         * Holds null until onFinished runs; Sdk.await and the direct get() calls read it.
         */
        final AtomicReference<Object[]> done = new AtomicReference<>();

        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onFinished(int code, String message, T data) {
            done.set(new Object[]{code, message, data});
        }
    }

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
    }

    /**
     * Clicks the named button in the most recent dialog and returns the answer with no wait, so it
     * relies on the listener being called during performClick.
     */
    private Boolean quit(String button) {
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        OperateCenter.getInstance().shouldQuitGame(game, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean ok) {
                answer.set(ok);
            }
        });
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id(button)).performClick();
        return answer.get();
    }

    @Test
    public void quitAsksThePlayer() {
        // The negative button answers true, meaning quit, and the positive one answers false.
        assertTrue(quit("m4399_id_tv_negative"));
        assertFalse(quit("m4399_id_tv_positive"));
    }

    @Test
    public void activityDetailLoadsTheActivityPage() {
        OperateCenter.getInstance().showActivityDetail(game, 2, "a88");
        Sdk.idle(100);
        WebView web = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.id("m4399_native_webview"));
        // The loaded URL must carry the type and id passed to showActivityDetail as query
        // parameters, on the activity-detail path.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/openapiv2/activity-detail.html", loaded.getPath());
        assertEquals("2", loaded.getQueryParameter("type"));
        assertEquals("a88", loaded.getQueryParameter("id"));
    }

    @Test
    public void checkOffersOnlyANewerBuild() throws Exception {
        // Publishing version 0 leaves nothing newer to offer, so the check ends with code 0 and
        // null data.
        Sdk.server().games().publishBuild(Sdk.GAME_KEY, 0, "");
        Step<UpgradeInfo> none = new Step<>();
        OperateCenter.getInstance().doCheck(game, none);
        assertEquals(0, Sdk.await(none.done)[0]);
        assertNull(none.done.get()[2]);

        Sdk.server().games().publishBuild(Sdk.GAME_KEY, 5, "1.5");
        Step<UpgradeInfo> newer = new Step<>();
        OperateCenter.getInstance().doCheck(game, newer);
        assertEquals(5, ((UpgradeInfo) Sdk.await(newer.done)[2]).getVersionCode());
    }

    @Test
    public void checkAgainstAClosedPortReportsItsFailure() throws Exception {
        // Binding to port 0 and closing the socket gives a local port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("operate.server", "http://127.0.0.1:" + closed.getLocalPort());
        Step<UpgradeInfo> offline = new Step<>();
        try {
            OperateCenter.getInstance().doCheck(game, offline);
            Sdk.await(offline.done);
        } finally {
            Sdk.server();
        }
        // The closed port must produce code 184 and a message other than the "no upgrade" text, so
        // a network failure is not shown as "already up to date".
        assertEquals(184, offline.done.get()[0]);
        assertFalse(ResourceHelper.getString("m4399_ope_upgrade_none").equals(offline.done.get()[1]));
    }

    @Test
    public void downloadedPackageOpensForInstall() throws Exception {
        Sdk.server().games().publishBuild(Sdk.GAME_KEY, 7, "1.7");
        Step<UpgradeInfo> check = new Step<>();
        OperateCenter.getInstance().doCheck(game, check);
        UpgradeInfo info = (UpgradeInfo) Sdk.await(check.done)[2];

        Step<Void> missing = new Step<>();
        // Installing before anything is downloaded finishes at once with code 3, so its result is
        // read without awaiting.
        OperateCenter.getInstance().doInstall(info, missing);
        assertEquals(3, missing.done.get()[0]);

        Step<Void> download = new Step<>();
        OperateCenter.getInstance().doDownload(info, download);
        // The system's DownloadManager finishes the download, as the device would.
        DownloadManager manager = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // Writes three bytes at the request's destination so a package file exists there, then
        // marks the download successful.
        File apk = new File(shadowOf(request).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Idles so the completion can be handled; the download's message must then be the file's
        // path.
        Sdk.idle(1000);
        assertEquals(apk.getPath(), Sdk.await(download.done)[1]);

        // Registers an installer activity whose filter accepts ACTION_VIEW on content: URIs of the
        // package-archive type, so the install intent resolves to it.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(installer, filter);
        Step<Void> install = new Step<>();
        OperateCenter.getInstance().doInstall(info, install);
        assertEquals(0, install.done.get()[0]);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The package is handed to the installer as a content URI under the FileProvider
        // authority, not as a file path.
        assertEquals(Uri.parse("content://cn.m4399.operate.operate.FileProvider/m4399/game.apk"), started.getData());
    }
}
