/*
 * Presents a share sheet for a share entity passed in the fragment arguments. Its two grids of
 * channels are filled from the entity's detail lists, or from its picture lists when the detail
 * lists are empty. Clicks go to a ShareActionHandler built with this fragment. The ShareView
 * methods here download and cache the picture under a timeout watchdog, switch the grids to
 * picture channels, and send an explicit share intent to the external package named in the code.
 * The activity is held in portrait while shown, and any result from the launched share ends the
 * activity.
 */
package cn.m4399.operate.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.DialogUtils;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.NetworkImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareView {

    private GridView externalGrid;
    private GridView internalGrid;
    private ShareChannelAdapter externalAdapter;
    private ShareChannelAdapter internalAdapter;
    /**
     * Set to true only after a download delivers a bitmap; it decides both the intent's content
     * type and whether a local picture URI is attached.
     */
    private boolean picLoaded;
    private ShareModel.ShareEntity shareEntity;
    private ShareActionHandler shareActionHandler;
    private TimeMachine timeMachine;
    /**
     * The timer and its timeout task exist only while a picture download is being watched;
     * dismissShareDialog stops and clears both.
     */
    private TimeMachine.AbsoluteConditionTask timeMachineListener;
    /**
     * Holds the last downloaded bitmap, which is handed to the save action; it stays null until a
     * download succeeds.
     */
    private Bitmap shareBitmap;
    /**
     * The serializable share entity must be passed under this argument key; isReady reads it.
     */
    static String KEY_SHARE_ENTITY = "key_share_entity";

    /**
     * The authority is the package name plus a fixed suffix, so a FileProvider with exactly that
     * authority, covering this path, must be declared or getUriForFile throws. Read permission on
     * the URI is then granted to the receiving package so it can open the file.
     */
    private Uri getFileUri(Context context, File shareFile) {
        String authority = context.getPackageName() + ".operate.FileProvider";
        Uri uri = FileProvider.getUriForFile(context, authority, shareFile);
        context.grantUriPermission("com.m4399.gamecenter", uri, Intent
                .FLAG_GRANT_READ_URI_PERMISSION);

        return uri;
    }

    private void watchPicDownload(final Dialog loadingDialog,
                                  final AllowSameURLNetworkImageView pic, final ResultCallback<Void> callback) {
        // The task reports a timeout on the first tick whose elapsed value reaches the threshold
        // given as 10. It then shows a toast, cleans up through dismissShareDialog (which stops
        // this timer) and reports BAD to the caller.
        timeMachine = new TimeMachine(1L);
        timeMachineListener = new TimeMachine.AbsoluteConditionTask(10L) {
            @Override
            public void onTick(boolean active, long baseOffset,
                               long elapsed, long interval) {
                if (elapsed >= threshold) {
                    ToastUtil.show(ResourceHelper.getString("m4399_ope_share_pic_down_error"));

                    dismissShareDialog(loadingDialog, pic);
                    callback.onResult(AlResult.BAD);
                }
            }
        };

        timeMachine.addTimeListener(timeMachineListener);
        timeMachine.startImmediately();
    }

    private void updateLineVisibility(ArrayList<ShareModel.ItemEntity> internalPics,
                                      ArrayList<ShareModel.ItemEntity> externalPics, ArrayList<ShareModel.ItemEntity> internalDetails,
                                      ArrayList<ShareModel.ItemEntity> externalDetails) {
        // A divider line is shown when either its picture list or its detail list has entries; for
        // example, zero internal pictures and one internal detail still shows the internal line.
        findView(ResourceHelper.getId("m4399_ope_id_share_internal_line")).setVisibility(
                internalPics.size() > 0 || internalDetails.size() > 0 ? View.VISIBLE : View.GONE
        );
        findView(ResourceHelper.getId("m4399_ope_id_share_external_line")).setVisibility(
                externalPics.size() > 0 || externalDetails.size() > 0 ? View.VISIBLE : View.GONE
        );
    }

    private Intent buildShareIntent(String channel, String shareData) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        // The content type is "image" only once a picture has loaded; otherwise it is "game" and
        // the share data is used instead.
        intent.putExtra("content_type", picLoaded ? "image" : "game");
        intent.putExtra("to_channel", channel);

        // Point to the locally stored picture
        if (picLoaded) {
            String picUrl = shareEntity.url;
            if (!TextUtils.isEmpty(picUrl) && null != getActivity()) {
                String fileName = picUrl.substring(picUrl.lastIndexOf("/")).replace("/", "");
                if (!picUrl.endsWith(".jpg") && !picUrl.endsWith(".jpeg")
                        && !picUrl.endsWith(".png")) {
                    fileName += ".jpg";
                }
                String picFilePath = AppConfig.getInstance().getStorageDir() +
                        File.separator + "pictures" + File.separator + fileName;
                Uri picUri = getFileUri(getActivity(), new File(picFilePath));
                intent.putExtra("image_uri", picUri.toString());
            }
        } else {
            intent.putExtra("shareData", shareData);
        }

        intent.putExtra("shareData", shareData);
        // User id, access token, client id and device id come from the shared configs, so a user
        // and game info must already be set before sharing.
        AppConfigs configs = AppConfigs.getInstance();
        intent.putExtra("uid", configs.getUser().uid);
        intent.putExtra("client_id", configs.getGameInfo().client.clientId);
        intent.putExtra("access_token", configs.getUser().accessToken);
        intent.putExtra("device_id", AppConfigs.getInstance().getDeviceId());

        return intent;
    }

    /**
     * Example: two internal pictures with empty detail lists gives true; any detail entry makes it
     * false, and so do empty picture lists.
     */
    private boolean isPicShareOnly() {
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0)
                && shareEntity.detailsInternal.size() <= 0 && shareEntity.detailsExternal.size() <= 0;
    }

    /**
     * Called on success, error and timeout. The timer block runs only while both references are
     * set, so a repeated call only dismisses the dialog and resets the view again.
     */
    public void dismissShareDialog(Dialog loadingDialog, AllowSameURLNetworkImageView pic) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        pic.reset();
        if (null != timeMachine && null != timeMachineListener) {
            // Stop timer, remove listener, and clear the stopped timer.
            timeMachine.stop();
            timeMachine.removeTimeListener(timeMachineListener);
            timeMachine = null;
            timeMachineListener = null;
        }
    }

    @Override
    public void showPicChannels(ShareModel.ShareEntity shareEntity) {
        // Both adapters are replaced with the picture lists, but only the internal divider's
        // visibility is updated here.
        internalAdapter = new ShareChannelAdapter(internalGrid, shareEntity.picsInternal,
                ShareChannelItem.class, ResourceHelper.getLayout("m4399_ope_share_channel_item"));
        externalAdapter = new ShareChannelAdapter(externalGrid, shareEntity.picsExternal,
                ShareChannelItem.class, ResourceHelper.getLayout("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);

        findView(ResourceHelper.getId("m4399_ope_id_share_internal_line")).setVisibility(
                shareEntity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadSharePic(ShareModel.ShareEntity shareEntity, ResultCallback<Void> callback) {
        // An empty URL fails at once with BAD, and no dialog or watchdog is started.
        if (TextUtils.isEmpty(shareEntity.url)) {
            ToastUtil.show(ResourceHelper.getString("m4399_ope_share_pic_down_error"));
            picLoaded = false;
            callback.onResult(AlResult.BAD);
            return;
        }

        AllowSameURLNetworkImageView pic = (AllowSameURLNetworkImageView) findView(ResourceHelper.getId("m4399_ope_id_niv"));
        final ProgressDialog loadingDialog = ProgressDialog.create(getActivity(), ResourceHelper.getString("m4399_ope_share_pic_progress"));
        // The watchdog starts before the load begins, so the timeout covers the whole download.
        watchPicDownload(loadingDialog, pic, callback);

        NetworkImageLoader.create(3).url(shareEntity.url).listeners(new NetworkImageLoader.ImageLoadListener[]{
                new NetworkImageLoader.ImageLoadListener() {
                    @Override
                    public Drawable transform(BitmapDrawable response) {
                        // Runs with the loaded image. It caches the bitmap through the handler,
                        // marks the picture loaded, reports OK, stops the watchdog and dialog, and
                        // hides the placeholder; the returned rounded drawable is what the view
                        // shows.
                        shareBitmap = response.getBitmap();
                        RoundedBitmapDrawable roundedBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(ResourceHelper.getResources(), shareBitmap);
                        // display round corners
                        roundedBitmapDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                8.0F, ResourceHelper.getResources().getDisplayMetrics()));
                        roundedBitmapDrawable.setAntiAlias(true);
                        roundedBitmapDrawable.setDither(true);
                        shareActionHandler.cachePic(shareEntity.url, shareBitmap);
                        picLoaded = true;
                        callback.onResult(AlResult.OK);

                        dismissShareDialog(loadingDialog, pic);
                        findView(ResourceHelper.getId("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);

                        return roundedBitmapDrawable;
                    }
                }
        }).onError(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> ret) {
                // A failed load gets the same toast, the BAD result and the same cleanup as a
                // timeout.
                ToastUtil.show(ResourceHelper.getString("m4399_ope_share_pic_down_error"));
                picLoaded = false;
                callback.onResult(AlResult.BAD);

                dismissShareDialog(loadingDialog, pic);
            }
        }).into(pic);
    }

    @Override
    public void bindChannelClicks(final ShareModel.ShareEntity shareEntity,
                  final ArrayList<ShareModel.ItemEntity> internalItems,
                  final ArrayList<ShareModel.ItemEntity> externalItems) {
        // Each click looks up its item by grid position in the list given here, so these lists
        // must be the ones the grids display; initViews passes the same detail-or-picture choice
        // it gave the adapters.
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                shareActionHandler.share(internalItems.get(position).func, shareEntity);
            }
        });
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The external functions "make" and "save" go to their own handler methods, and
                // save receives shareBitmap, which is null until a picture has loaded; every other
                // function is shared.
                String func = externalItems.get(position).func;
                if (func.equals("make")) {
                    shareActionHandler.make(shareEntity);
                } else if (func.equals("save")) {
                    shareActionHandler.save(getContext(), shareBitmap, shareEntity);
                } else {
                    shareActionHandler.share(func, shareEntity);
                }
            }
        });
    }

    @Override
    public void shareTo(String channel, ShareModel.ShareEntity shareEntity) {
        // The checks run in order: the external app is installed, the intent resolves (otherwise
        // an update prompt appears), the channel's own app is installed, and the activity is
        // alive. Any failed check returns without launching.
        if (!Activities.isGameBoxInstalled()) {
            DialogUtils.showGameBoxDialog(getActivity(),
                    ResourceHelper.format(ResourceHelper.getString("m4399_ope_game_box_down_msg_ask")),
                    false);
            return;
        }
        Intent intent = buildShareIntent(channel, shareEntity.config);
        if (!Activities.canHandle(intent)) {
            DialogUtils.showGameBoxDialog(getActivity(),
                    ResourceHelper.format(ResourceHelper.getString("m4399_ope_game_box_update")),
                    true);
            return;
        }

        // Only the four listed channel codes check for an installed app; other codes go straight
        // on to the launch.
        switch (channel) {
            case "qq":
            case "qzone": {
                if (!Activities.isQQInstalled()) {
                    ToastUtil.show(shareEntity.notQQ);
                    return;
                }
            }
            break;
            case "wxhy":
            case "wxpyq": {
                if (!Activities.isWeChatInstalled()) {
                    ToastUtil.show(shareEntity.notWeChat);
                    return;
                }
            }
        }

        if (!Activities.isAlive(getActivity())) {
            return;
        }
        // Request code 0 is used; onActivityResult closes the activity whatever comes back.
        startActivityForResult(intent, 0);
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayout("m4399_ope_share_layout");
    }


    @Override
    public void showMessage(String message) {
        ToastUtil.show(message);
    }

    @Override
    protected boolean isReady() {
        // shareEntity must be filled here, because initViews dereferences it; without arguments it
        // stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shareEntity = (ShareModel.ShareEntity) bundle.getSerializable(KEY_SHARE_ENTITY);
        }
        return super.isReady();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void initViews() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(ResourceHelper.getDrawable("m4399_ope_share_dialog_bg"));
            // The screen is held in portrait while the sheet is open; onDestroy restores the
            // configured orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        shareActionHandler = new ShareActionHandler(this);
        ((TextView) findView(ResourceHelper.getId("m4399_ope_id_tv_share_title"))).setText(shareEntity.title);

        internalGrid = (GridView) findView(ResourceHelper.getId("m4399_ope_id_gv_share_internal"));
        // Each grid prefers its detail list and falls back to pictures; for example, zero internal
        // details and three internal pictures show three picture channels.
        internalAdapter = new ShareChannelAdapter(internalGrid,
                (shareEntity.detailsInternal.size() > 0) ? shareEntity.detailsInternal :
                        shareEntity.picsInternal,
                ShareChannelItem.class, ResourceHelper.getLayout("m4399_ope_share_channel_item")
        );
        internalGrid.setAdapter(internalAdapter);

        externalGrid = (GridView) findView(ResourceHelper.getId("m4399_ope_id_gv_share_external"));
        externalAdapter = new ShareChannelAdapter(externalGrid,
                (shareEntity.detailsExternal.size() > 0) ? shareEntity.detailsExternal :
                        shareEntity.picsExternal,
                ShareChannelItem.class, ResourceHelper.getLayout("m4399_ope_share_channel_item")
        );
        externalGrid.setAdapter(externalAdapter);

        updateLineVisibility(shareEntity.picsInternal, shareEntity.picsExternal,
                shareEntity.detailsInternal, shareEntity.detailsExternal);

        TextView cancelTextView = (TextView) findView(ResourceHelper.getId("m4399_ope_id_tv_share_cancel"));
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        bindChannelClicks(shareEntity,
                (shareEntity.detailsInternal.size() > 0) ? shareEntity.detailsInternal :
                        shareEntity.picsInternal,
                (shareEntity.detailsExternal.size() > 0) ? shareEntity.detailsExternal :
                        shareEntity.picsExternal);
        // When only picture sharing is offered, start it after a short delay.
        cancelTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPicShareOnly()) {
                    shareActionHandler.startPicShare(ShareDialogFragment.this, shareEntity);
                }
            }
        }, 300L);
    }

    @Override
    public void afterSetup() {
        super.afterSetup();

        if (null != getActivity()) {
            // No transition animation.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including a cancel, closes the activity.
        finishActivity();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        // The orientation from the operate config replaces the portrait lock from initViews, but
        // only while the activity is still alive.
        if (Activities.isAlive(getActivity())) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }
}
