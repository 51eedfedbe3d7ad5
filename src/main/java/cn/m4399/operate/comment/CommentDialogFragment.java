/*
 * Shows a full-screen prompt asking the player to comment on the game, built from a CommentEntity
 * passed in the fragment arguments. initViews fills the message and up to three buttons from that
 * entity, and onClick routes each tap. The top button opens the game's detail page in the game box
 * for a result, which onActivityResult then checks. The close icon and the other two buttons
 * record the choice in shared preferences, where two "yyyy-MM-dd,count" entries hold today's
 * comment attempts and declined prompts, checked against the entity's times and totalTimes. The
 * fragment observes AppConfigs from initViews until onDestroy, so a user change closes it.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.DialogUtils;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.extension.index.IndexDialogHelper;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.FileOpener;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Comment dialog.
 */
public class CommentDialogFragment extends AbsFullScreenFragment
        implements View.OnClickListener, ResultCallback<String>, Observer {

    // Preferences key holding the date and count of "not prompt" choices
    static final String keyNotPromptTimes = "key_comment_not_prompt_times";
    // Preferences key holding the date and count of comment attempts
    static final String keyExperienceAgainTimes = "key_comment_experience_again_times";
    // Argument key of the comment entity
    static final String keyCommentEntity = "key_comment_entity";
    // Minimum game box version whose comment result can be queried
    private static final String minCommentVersion = "6.7.0.0";

    /**
     * Read from the arguments in isReady; when it is null, initViews closes the dialog and
     * onDestroy skips the provider release.
     */
    private CommentEntity commentEntity;

    /**
     * Runs only when SDK_INT is exactly Android 8.0 (API 26); other levels leave the window
     * unchanged. It clears the window and decor backgrounds, then calls the non-public Activity
     * methods getActivityOptions and convertToTranslucent by reflection, passing back the options
     * it read and a null listener.
     */
    private void makeActivityTranslucent(Activity activity) {
        // Only on Android 8.0: convert the activity to translucent through reflection.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);

            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class[] classes = Activity.class.getDeclaredClasses();
            Class translucentConversionListenerClazz = null;
            // If several nested classes match the name, the last one found is used.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz,
                    ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            // Any reflection failure is printed and swallowed, so the dialog still opens without
            // the conversion.
            t.printStackTrace();
        }
    }

    /**
     * A button with empty text is hidden and gets no click listener; otherwise its text is
     * rendered as HTML, so the entity may carry markup.
     */
    private void bindButton(Button button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(text));
            button.setOnClickListener(this);
        }
    }

    /**
     * Counts today's comment attempts and returns true once today's count has reached
     * commentEntity.times. A missing entry, or one from an earlier day, restarts at "today,1" and
     * returns false. With times 3 on the same day: "today,1" becomes "today,2" and returns false;
     * "today,2" becomes "today,3", also records a declined prompt and returns true; "today,3"
     * stays as it is and returns true.
     */
    private boolean recordCommentAttempt() {
        String localExperienceAgainTimes = SharedPrefs.getString(keyExperienceAgainTimes, "");
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!TextUtils.isEmpty(localExperienceAgainTimes)) {
            String[] localArray = localExperienceAgainTimes.split(",");
            if (localArray[0].equals(currentDate)) {
                if (Integer.parseInt(localArray[1]) < commentEntity.times) {
                    int attempts = Integer.parseInt(localArray[1]) + 1;
                    SharedPrefs.putString(keyExperienceAgainTimes, currentDate + ","
                            + (attempts));
                    if (attempts < commentEntity.times) {
                        return false;
                    } else {
                        recordNotPromptTimes();
                    }
                }
                return true;
            } else {
                SharedPrefs.putString(keyExperienceAgainTimes, currentDate + "," + 1);
            }
        } else {
            SharedPrefs.putString(keyExperienceAgainTimes, currentDate + "," + 1);
        }
        return false;
    }

    /**
     * Sends the game box's router action with the game id, the user's uid and access token, the
     * client id and the device id, so the box can open this game's detail page for the signed-in
     * user.
     */
    private void openGameDetail() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        final AppConfigs appConfigs = AppConfigs.get();

        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", appConfigs.options().gameInfo.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", appConfigs.currentUser().uid);
        intent.putExtra("client_id", appConfigs.options().clientInfo.clientId);
        intent.putExtra("access_token", appConfigs.currentUser().accessToken);
        intent.putExtra("device_id", appConfigs.deviceId());

        // Starting it for a result makes the return trigger onActivityResult and its comment
        // check. If nothing resolves the intent, the ask-to-download message is shown in a dialog
        // and the fragment stays open.
        if (Activities.canResolve(intent)) {
            startActivityForResult(intent, 0);
        } else {
            DialogUtils.show(getActivity(),
                    ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_game_box_down_msg_ask")),
                    false);
        }
    }

    /**
     * Counts declined prompts, at most one per day. An entry already dated today is left
     * unchanged, and an older entry is incremented and re-dated only while its count is below
     * commentEntity.totalTimes. A missing entry starts at "today,1". With totalTimes 2,
     * "yesterday,1" becomes "today,2", and a later "...,2" is never changed again.
     */
    private void recordNotPromptTimes() {
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String localNotPromptTimes = SharedPrefs.getString(keyNotPromptTimes, "");
        if (!TextUtils.isEmpty(localNotPromptTimes)) {
            String[] localArray = localNotPromptTimes.split(",");
            if (localArray[0].equals(currentDate)) return;

            if (Integer.parseInt(localArray[1]) < commentEntity.totalTimes) {
                localNotPromptTimes = currentDate + "," + (Integer.parseInt(localArray[1]) + 1);
            } else {
                return;
            }

        } else {
            localNotPromptTimes = currentDate + "," + 1;
        }
        SharedPrefs.putString(keyNotPromptTimes, localNotPromptTimes);
    }

    @Override
    public void onResult(AlResult<String> result) {
        LinkRouter.open(AppConfigs.get().context(), this, result.data());
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layoutId("m4399_ope_comment_fragment");
    }

    /**
     * Missing arguments leave commentEntity null, which initViews treats as a broken state.
     */
    @Override
    protected boolean isReady() {
        commentEntity = getArguments() == null
                ? null
                : (CommentEntity) getArguments().getSerializable(keyCommentEntity);

        return super.isReady();
    }

    @Override
    protected void initViews() {
        // Without an entity nothing can be filled, so a broken-state toast is shown and the dialog
        // closes before any view is touched.
        if (commentEntity == null) {
            ToastUtil.show(ResourceHelper.stringId("m4399_error_broken_state"));
            close();
            return;
        }
        final Activity activity = getActivity();
        if (activity != null) {
            // Zero animations let the host activity appear without a transition; the window then
            // gets a dark translucent backdrop and the index-dialog window style.
            getActivity().overridePendingTransition(0, 0);
            makeActivityTranslucent(getActivity());
            getActivity().getWindow().setBackgroundDrawableResource(ResourceHelper.colorId("m4399_ope_color_60000000"));
            IndexDialogHelper.applyWindowStyle(getActivity().getWindow());
        }
        // Pairs with unregister in onDestroy; while registered, update closes the dialog when the
        // user changes.
        AppConfigs.get().register(this);

        ImageView imageView = (ImageView) findView(ResourceHelper.viewId("m4399_ope_id_iv_close"));
        imageView.setVisibility(commentEntity.closeVisible ? View.VISIBLE : View.GONE);
        imageView.setOnClickListener(this);

        AlignTextView textView = (AlignTextView) findView(ResourceHelper.viewId("m4399_ope_id_atv_message"));
        // The message is laid out with 3 dp line spacing and 16 sp text.
        textView.setContent(commentEntity.content, ResourceHelper.colorId("m4399_ope_color_333333"), 3, 16);
        textView.setOnALabelClick(this);

        Button btnTop = (Button) findView(ResourceHelper.viewId("m4399_ope_id_btn_top"));
        Button btnNegative = (Button) findView(ResourceHelper.viewId("m4399_ope_id_btn_negative"));
        Button btnPositive = (Button) findView(ResourceHelper.viewId("m4399_ope_id_btn_positive"));

        bindButton(btnTop, commentEntity.topButtonEntity.name);
        bindButton(btnNegative, commentEntity.negativeButtonEntity.name);
        bindButton(btnPositive, commentEntity.positiveButtonEntity.name);

        // The divider between the bottom buttons shows only when both of them are visible.
        View viewLine = findView(ResourceHelper.viewId("m4399_ope_id_line"));
        viewLine.setVisibility(btnNegative.getVisibility() == View.VISIBLE
                && btnPositive.getVisibility() == View.VISIBLE
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (FileOpener.compareVersions(FileOpener.gameBoxVersion(), minCommentVersion) >= 0) {
            // This game box version can report whether a comment was made
            AppConfigs.get().commentProvider.checkCommented(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    boolean commented = result.success();
                    if (commented) {
                        recordCommentAttempt();
                        close();
                    }

                    ToastUtil.show(commented ? commentEntity.commentSuccess : commentEntity.unComment);
                }
            });
        } else {
            recordCommentAttempt();
            close();
            ToastUtil.show(commentEntity.commentSuccess);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.viewId("m4399_ope_id_iv_close")) {
            recordCommentAttempt();
        } else if (v.getId() == ResourceHelper.viewId("m4399_ope_id_btn_top")) {
            openGameDetail();
            return;
        } else if (v.getId() == ResourceHelper.viewId("m4399_ope_id_btn_negative")) {
            recordNotPromptTimes();
        } else if (v.getId() == ResourceHelper.viewId("m4399_ope_id_btn_positive")) {
            close();
            // True means today's attempts just hit commentEntity.times, so the prompt is not
            // postponed again.
            if (recordCommentAttempt()) return;

            AppConfigs.get().commentProvider.postpone(commentEntity);
            return;
        } else {
            return;
        }
        close();
    }

    @Override
    public void onDestroy() {
        // commentEntity is null-checked because initViews may have closed early. A cycle of 0
        // releases the comment provider, and unregister always runs.
        if (commentEntity != null && commentEntity.cycle == 0) {
            AppConfigs.get().commentProvider.release();
        }
        AppConfigs.get().unregister(this);

        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Close the dialog when the user changes
            close();
        }
    }
}
