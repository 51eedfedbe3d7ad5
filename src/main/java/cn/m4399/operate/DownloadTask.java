package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;

import cn.m4399.operate.support.AppConfig;

/**
 * One download of the system DownloadManager, or the state of a package that needs none.
 * {@link #state()} follows DownloadManager's status values, with 0 for an installed package and
 * -1 for no download.
 */
public class DownloadTask {

    private final String url;
    private final String path;
    private final int state;
    private final long id;
    /**
     * Package-private so Downloader.query can fill them after construction; a task not read from
     * DownloadManager keeps 0 for both.
     */
    long bytes;
    long total;

    /**
     * state is a DownloadManager status, 0 for an installed package or -1 for no download; id is
     * -1 when there is no DownloadManager entry.
     */
    DownloadTask(String url, String path, int state, long id) {
        this.url = url;
        this.path = path;
        this.state = state;
        this.id = id;
    }

    /** The bytes downloaded so far. */
    public long bytes() {
        return bytes;
    }

    /** The size of the download, -1 while unknown. */
    public long total() {
        return total;
    }

    public String url() {
        return url;
    }

    public String path() {
        return path;
    }

    public int state() {
        return state;
    }

    /**
     * Drop this download and its file, and download the URL again.
     */
    public void restart() {
        DownloadManager manager = (DownloadManager) AppConfig.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Only an entry DownloadManager knows is removed; with id -1 this just enqueues.
        if (id >= 0) {
            manager.remove(id);
        }
        // enqueue records the new id under the URL, replacing the old one.
        Downloader.enqueue(url);
    }
}
