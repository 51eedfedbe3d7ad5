package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AppConfig;

import java.io.File;

/**
 * Downloads files, such as the game box's apk, through the system DownloadManager into the
 * SDK's storage folder. A web page hands its downloads here.
 */
public class Downloader implements DownloadListener {

    /**
     * Maps each URL to its latest DownloadManager id: one id per URL, and the last enqueue wins.
     */
    private static final String PREFS = "m4399_downloads";

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        start(url);
    }

    /**
     * Start downloading the URL a page asked for.
     */
    public void start(String url) {
        download(url, null);
    }

    /**
     * Download the URL, the installer of {@code pkg}; a URL that already has a download goes to
     * {@link #onExisting(DownloadTask)}.
     */
    public void download(String url, String pkg) {
        DownloadTask task = query(url, pkg);
        // -1 covers both a URL never enqueued and one whose DownloadManager entry is gone.
        if (task.state() == -1) {
            enqueue(url);
        } else {
            onExisting(task);
        }
    }

    /**
     * A download of the URL exists already; the default starts it again unless it runs.
     */
    protected void onExisting(DownloadTask task) {
        // Successful, failed or paused downloads are dropped and started again from scratch.
        if (task.state() != DownloadManager.STATUS_RUNNING && task.state() != DownloadManager.STATUS_PENDING) {
            task.restart();
        }
    }

    private static SharedPreferences prefs() {
        return AppConfig.appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File target(String url) {
        // Files are named after the URL's last path segment, so two URLs that end alike share one
        // file. With no segment the name is the URL's hash code in decimal, which may start with a
        // minus sign.
        String name = Uri.parse(url).getLastPathSegment();
        return new File(AppConfig.launchConfig().storageDir(), name == null ? String.valueOf(url.hashCode()) : name);
    }

    static void enqueue(String url) {
        DownloadManager manager = (DownloadManager) AppConfig.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        File file = target(url);
        // The folder is made before enqueueing so the destination has a place to go; mkdirs'
        // result is not checked.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(file))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
        // The id is stored only after enqueue returns it; apply writes it asynchronously.
        prefs().edit().putLong(url, id).apply();
    }

    /**
     * The download of the URL; never null.
     *
     * @param pkg The package the download installs, or null.
     */
    public static DownloadTask query(String url, String pkg) {
        String path = target(url).getAbsolutePath();
        // An installed package wins before any recorded download is looked at: state 0 and id -1.
        if (pkg != null && Activities.isInstalled(pkg)) {
            return new DownloadTask(url, path, 0, -1);
        }
        long id = prefs().getLong(url, -1);
        if (id >= 0) {
            DownloadManager manager = (DownloadManager) AppConfig.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The entry may be gone from DownloadManager; an empty cursor then falls through to
            // -1.
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    DownloadTask task = new DownloadTask(url, path, state, id);
                    task.bytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    task.total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    return task;
                }
            } finally {
                // Runs on every path, including the return inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return new DownloadTask(url, path, -1, -1);
    }
}
