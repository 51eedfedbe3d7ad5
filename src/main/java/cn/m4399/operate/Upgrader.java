/*
 * Runs the game's upgrade in three steps, each reporting through an UpgradeProgress. The check
 * sends the installed version code to the server and keeps the answer only when its build is
 * newer. The download starts fetching the package by the build's url and polls its state on the
 * main thread. Install opens the downloaded file, found again by the same url, so it needs the
 * UpgradeInfo the check gave and a finished download.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.FileOpener;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.io.File;

/**
 * The game's upgrade: asks the server for its newest build, downloads the package and opens it
 * for install.
 */
final class Upgrader {

    private static final String CHECK_URL = "https://m.api.example/openapiv2/upgrade-check.html";
    private static final long POLL_MILLIS = 500;

    private Upgrader() {
    }

    /**
     * Report the newest build when it is newer than the installed one, else report none; a failed
     * check reports its own code and message.
     */
    static void check(Activity activity, final UpgradeProgress<UpgradeInfo> progress) {
        // This is 0 when the package info can't be read, so any build with a positive code then
        // counts as newer.
        final int installed = versionCode(activity);
        HttpClient.request().url(CHECK_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("package", activity.getPackageName())
                .param("version_code", String.valueOf(installed))
                .execute(UpgradeInfo.class, new ResultCallback<UpgradeInfo>() {
                    @Override
                    public void onResult(AlResult<UpgradeInfo> result) {
                        UpgradeInfo info = result.data();
                        // With 12 installed and 13 returned, the build is reported with the
                        // server's message; with 12 or no result, success comes with the "none"
                        // text; a failed check keeps its own code and message.
                        boolean newer = result.success() && info != null && info.versionCode > installed;
                        progress.onFinished(result.success() ? AlResult.SUCCESS : result.code(),
                                newer || !result.success() ? result.message() : ResourceHelper.getString("m4399_ope_upgrade_none"),
                                newer ? info : null);
                    }
                });
    }

    /**
     * Download the build's package, reporting the bytes until it is done.
     */
    static void download(final UpgradeInfo info, final UpgradeProgress<Void> progress) {
        new Downloader().download(info.url, null);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each poll reports the bytes, then either ends or reposts itself after POLL_MILLIS, so
        // every callback runs on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTask task = Downloader.query(info.url, null);
                progress.onProgress(task.bytes(), task.total());
                // A state of -1 from the query also ends polling as a failure.
                if (task.state() == DownloadManager.STATUS_SUCCESSFUL) {
                    progress.onFinished(AlResult.SUCCESS, task.path(), null);
                } else if (task.state() == DownloadManager.STATUS_FAILED || task.state() == -1) {
                    progress.onFinished(AlResult.FAILED, ResourceHelper.getString("m4399_ope_upgrade_download_failed"), null);
                } else {
                    handler.postDelayed(this, POLL_MILLIS);
                }
            }
        });
    }

    /**
     * Open the downloaded package for install; a missing package is a failure.
     */
    static void install(UpgradeInfo info, UpgradeProgress<Void> progress) {
        String path = Downloader.query(info.url, null).path();
        // On success the package path is reported as the message.
        if (new File(path).exists() && FileOpener.openFile(path)) {
            progress.onFinished(AlResult.SUCCESS, path, null);
        } else {
            progress.onFinished(AlResult.FAILED, ResourceHelper.getString("m4399_ope_upgrade_package_missing"), null);
        }
    }

    private static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
