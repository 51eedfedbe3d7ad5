/*
 * An asynchronous front end to cloud save archives. Each request runs its ArchiveService call on a
 * shared thread pool, then posts the result or failure to the main thread. Exceptions are mapped
 * to a failure code: FAILED for a service failure, ABORTED for anything else. After a successful
 * init it also watches the logged-in user and calls a listener whenever the user id changes.
 */
package cn.m4399.operate.cloud.archive;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Logger;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class ApiCloudArchive {
    /**
     * A cached pool shared by all instances, so concurrent requests each get a thread and are not
     * queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Every listener callback is posted here, so callers always receive results on the main
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private final ArchiveService service = new ArchiveService();

    private void postFailure(final OnFailureListener listener, final int code, final String message) {
        if (listener != null) {
            MAIN_HANDLER.post(new Runnable() {
                public void run() {
                    // Appending "" turns a null exception message into the string "null", so desc
                    // is never null.
                    listener.onFailure(code, message + "");
                }
            });
        }
    }

    private void postException(final OnFailureListener listener, final Exception e) {
        if (listener != null) {
            // 3：存档服务返回失败；5：其它异常
            postFailure(listener, e instanceof CloudArchiveResponseFailedException
                    ? OperateCode.FAILED : OperateCode.ABORTED, e.getMessage());
        }
    }

    /**
     * A null listener drops the result silently; the service call has still run.
     */
    private <T> void postData(final OnSuccessHaveDataListener<T> listener, final T data) {
        if (listener != null) {
            MAIN_HANDLER.post(new Runnable() {
                public void run() {
                    listener.onSuccess(data);
                }
            });
        }
    }

    private void postSuccess(final OnSuccessNoDataListener listener) {
        if (listener != null) {
            MAIN_HANDLER.post(new Runnable() {
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * The reference starts as null, so the first user id seen always counts as a change. Each init
     * registers a further observer, each with its own reference.
     */
    private void observeUserChanged(final OnUserChangedListener listener) {
        if (listener != null) {
            final AtomicReference<String> userId = new AtomicReference<>();
            AppConfigs.instance().registerObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data instanceof UserModel) {
                        UserModel user = (UserModel) data;
                        notifyIfUserChanged(userId, user.uid, listener);
                    }
                }
            });
            // An already logged-in user is reported at once. This call comes after postSuccess, so
            // onSuccess runs before the first onUserChanged.
            if (OperateCenter.getInstance().isLogin()) {
                notifyIfUserChanged(userId, AppConfigs.instance().currentUser().uid, listener);
            }
        }
    }

    private void notifyIfUserChanged(AtomicReference<String> userId, String newUserId, final OnUserChangedListener listener) {
        // getAndSet swaps atomically, so the observer and the initial check cannot both miss a
        // change. For example, null to "42" notifies, and "42" to "42" does not.
        if (!TextUtils.equals(userId.getAndSet(newUserId), newUserId)) {
            MAIN_HANDLER.post(new Runnable() {
                public void run() {
                    listener.onUserChanged();
                }
            });
        }
    }

    public void queryArchive(final CloudArchiveUser user, final int archiveId, final OnSuccessHaveDataListener<Archive> successListener, final OnFailureListener failureListener) {
        EXECUTOR.submit(new Runnable() {
            public void run() {
                try {
                    Archive archive = service.load(user, archiveId);
                    postData(successListener, archive);
                } catch (Exception e) {
                    Logger.logException(e);
                    postException(failureListener, e);
                }
            }
        });
    }

    public void saveArchive(final CloudArchiveUser user, final Archive archive, final OnSuccessNoDataListener successListener, final OnFailureListener failureListener) {
        EXECUTOR.submit(new Runnable() {
            public void run() {
                try {
                    service.save(user, archive);
                    postSuccess(successListener);
                } catch (Exception e) {
                    Logger.logException(e);
                    postException(failureListener, e);
                }
            }
        });
    }

    public void listArchives(final CloudArchiveUser user, final OnSuccessHaveDataListener<List<Archive>> successListener, final OnFailureListener failureListener) {
        EXECUTOR.submit(new Runnable() {
            public void run() {
                try {
                    List<Archive> archives = service.list(user);
                    postData(successListener, archives);
                } catch (Exception e) {
                    Logger.logException(e);
                    postException(failureListener, e);
                }
            }
        });
    }

    /**
     * The user watcher is installed only after service.init succeeds. A failed init posts only the
     * failure and never watches users.
     */
    public void initArchive(final String roleName, final OnSuccessNoDataListener successListener, final OnFailureListener failureListener, final OnUserChangedListener userChangedListener) {
        EXECUTOR.submit(new Runnable() {
            public void run() {
                try {
                    service.init(roleName);
                    postSuccess(successListener);
                    observeUserChanged(userChangedListener);
                } catch (Exception e) {
                    Logger.logError("cloud archive init failed");
                    Logger.logException(e);
                    postException(failureListener, e);
                }
            }
        });
    }

    /**
     * validate whether cloud archive is available
     * @return true if in available, vice versa
     * */
    public boolean isAvailable() {
        // This runs synchronously on the calling thread, unlike the other requests.
        return service.isAvailable();
    }

    @Keep
    public interface OnSuccessHaveDataListener<T> {
        void onSuccess(T data);
    }

    @Keep
    public interface OnSuccessNoDataListener {
        void onSuccess();
    }

    /**
     * Extending OperateCode lets implementations compare the code against constants such as FAILED
     * and ABORTED directly.
     */
    @Keep
    public interface OnFailureListener extends OperateCode {
        void onFailure(final int code, String desc);
    }

    @Keep
    public interface OnUserChangedListener {
        void onUserChanged();
    }
}
