/*
 * Opens the share sheet. It fetches the share config and toasts the message if the fetch fails. On
 * success it starts a translucent OperateActivity whose entry fragment, ShareDialogFragment,
 * receives the fetched ShareEntity as a serializable extra.
 */
package cn.m4399.operate.share;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The way into the share feature.
 */
public final class ShareLauncher {

    private ShareLauncher() {
    }

    /**
     * Fetch the share config and open the share sheet over the activity; a failed fetch is
     * toasted.
     */
    public static void show(final Activity activity) {
        ShareModel.fetchShareConfig(new ResultCallback<ShareModel.ShareEntity>() {
            @Override
            public void onResult(AlResult<ShareModel.ShareEntity> result) {
                // Nothing is launched on failure; the player sees only the toast.
                if (!result.success()) {
                    ToastUtil.show(result.message());
                    return;
                }
                // The entity is the only data passed, under ShareDialogFragment's key. The
                // activity argument serves only as the launch context.
                AbsActivity.builder(activity, OperateActivity.class)
                        .setTheme(ResourceHelper.styleId("m4399.Theme.Translucent"))
                        .setEntryFragment(ShareDialogFragment.class)
                        .setSerializable(ShareDialogFragment.KEY_SHARE_ENTITY, result.data())
                        .start();
            }
        });
    }
}
