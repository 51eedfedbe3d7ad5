package cn.m4399.operate.share;

import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Runs the share sheet's actions: a channel share, making the share picture and saving it.
 */
class ShareActionHandler {

    private final ShareView view;

    ShareActionHandler(ShareView view) {
        this.view = view;
    }

    /**
     * Share through the channel named by func.
     */
    void share(String func, ShareModel.ShareEntity entity) {
        // The sheet itself hands the share to the channel.
        view.shareTo(func, entity);
    }

    /**
     * Make the share picture in this handler's sheet.
     */
    void make(ShareModel.ShareEntity entity) {
        // Uses this handler's own sheet.
        startPicShare(view, entity);
    }

    /**
     * Load the share picture into the sheet; once it is there, offer the picture channels.
     */
    void startPicShare(final ShareView view, final ShareModel.ShareEntity entity) {
        view.loadSharePic(entity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // On failure nothing changes, and the link channels stay.
                if (result.success()) {
                    view.showPicChannels(entity);
                    // Clicks are bound only after the picture is there, and only for the picture
                    // channels.
                    view.bindChannelClicks(entity, entity.picsInternal, entity.picsExternal);
                }
            }
        });
    }

    /**
     * Put the cached picture into the gallery and tell the player how it went.
     */
    void save(Context context, Bitmap bitmap, final ShareModel.ShareEntity entity) {
        ShareModel.saveImageToGallery(context, bitmap, entity.url, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // The player is told in either case.
                view.showMessage(result.success() ? entity.saveSuccess : entity.saveFail);
            }
        });
    }

    /**
     * Write the picture of the URL to the pictures dir, off the main thread.
     */
    void cachePic(final String url, final Bitmap bitmap) {
        // A new thread on each call. The dir is made before the bitmap is written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ShareModel.ensurePicturesDir();
                ShareModel.saveBitmap(url, bitmap);
            }
        }, "share-pic-cache").start();
    }
}
