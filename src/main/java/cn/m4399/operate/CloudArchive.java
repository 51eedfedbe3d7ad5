/*
 * Wraps cloud save archives for the logged-in user. init registers with a shared ApiCloudArchive,
 * and each user change it reports replaces the cached static instance with one for the new user,
 * or with null if nobody is logged in. Each instance keeps a snapshot of the user's uid, state and
 * level, which get, list and save pass to the API along with the caller's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.cloud.archive.ApiCloudArchive;
import cn.m4399.operate.cloud.archive.CloudArchiveUser;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;

import java.util.List;

public class CloudArchive {
    /**
     * Shared by every instance and by the static methods, so init and later queries use the same
     * API object.
     */
    private static final ApiCloudArchive api = new ApiCloudArchive();
    /**
     * Set only by the user-changed callback registered in init; it stays null until that callback
     * fires.
     */
    private static CloudArchive instance;
    private final CloudArchiveUser cloudUser;

    private CloudArchive() {
        final UserModel model = AppConfigs.instance().userModel();
        // Snapshot taken at construction, so later changes to the user model are not reflected in
        // this instance.
        cloudUser = new CloudArchiveUser(model.uid, model.state, model.level);
    }

    private static CloudArchive createIfLoggedIn() {
        return OperateCenter.getInstance().isLogin() ? new CloudArchive() : null;
    }

    public static CloudArchive getCloudArchive() {
        // When no instance is cached, a fresh one is built from the current user model but not
        // stored, so each such call builds a new one.
        return instance != null ? instance : new CloudArchive();
    }

    public static void init(String roleName, final InitListener listener) {
        ApiCloudArchive.OnUserChangedListener onUserChangedListener = new ApiCloudArchive.OnUserChangedListener() {
            @Override
            public void onUserChanged() {
                CloudArchive old = instance, record;
                // The old value is read before it is overwritten, so the listener receives both;
                // record is null when the user is no longer logged in.
                instance = record = createIfLoggedIn();
                if (listener != null) {
                    listener.onUserChanged(old, record);
                }
            }
        };
        // The listener is passed twice, as the success and the failure callback, which
        // InitListener allows by extending both interfaces.
        api.initArchive(roleName, listener, listener, onUserChangedListener);
    }

    /**
     * Check whether cloud archive is init
     */
    public static boolean isInited() {
        return api.isAvailable();
    }

    /**
     * Get the archive with the specific archive id.
     *
     * @param archiveId The archive id.
     * @param listener  The result listener.
     */
    public void get(int archiveId, GetListener listener) {
        api.queryArchive(cloudUser, archiveId, listener, listener);
    }

    /**
     * List the archives.
     *
     * @param listener The result listener.
     */
    public void list(ListListener listener) {
        api.listArchives(cloudUser, listener, listener);
    }

    /**
     * Save the archive.
     *
     * @param archive  The archive to save.
     * @param listener The save listener.
     */
    public void save(Archive archive, SaveListener listener) {
        api.saveArchive(cloudUser, archive, listener, listener);
    }

    public interface SaveListener extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess();

        @Override
        void onFailure(int code, String message);
    }

    public interface GetListener extends ApiCloudArchive.OnSuccessHaveDataListener<Archive>, ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess(Archive data);

        @Override
        void onFailure(int code, String message);
    }

    public interface ListListener extends ApiCloudArchive.OnSuccessHaveDataListener<List<Archive>>, ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess(List<Archive> data);

        @Override
        void onFailure(int code, String message);
    }

    public interface InitListener extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess();

        @Override
        void onFailure(int code, String message);

        void onUserChanged(CloudArchive old, CloudArchive record);
    }
}
