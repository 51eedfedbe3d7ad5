package cn.m4399.operate.share;

import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;

/**
 * The share sheet as {@link ShareActionHandler} drives it.
 */
interface ShareView {

    /**
     * Show the picture channels in place of the link channels.
     */
    void showPicChannels(ShareModel.ShareEntity entity);

    /**
     * Load the share picture into the sheet; the callback hears whether it is shown and cached.
     */
    void loadSharePic(ShareModel.ShareEntity entity, ResultCallback<Void> callback);

    /**
     * Make a tap on a channel of either grid run its func.
     */
    void bindChannelClicks(ShareModel.ShareEntity entity, ArrayList<ShareModel.ItemEntity> internalItems,
                           ArrayList<ShareModel.ItemEntity> externalItems);

    /**
     * Hand the share to the game box for the channel.
     */
    void shareTo(String channel, ShareModel.ShareEntity entity);

    /**
     * Tell the player something.
     */
    void showMessage(String message);
}
