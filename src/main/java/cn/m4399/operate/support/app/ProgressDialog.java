/*
 * Compact progress dialog. Both constructors configure a DialogBuilder with the progress layout,
 * wrap-content width and the base dialog theme, then store the message. The create helpers
 * construct the dialog and show it in one step. initViews puts the message into its text view, and
 * initData binds a ProgressIndicator to the image view using the progress color.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.component.progress.ProgressIndicator;

public class ProgressDialog extends AbsDialog {

    private final CharSequence message;

    public ProgressDialog(Activity context, CharSequence message) {
        super(context, new DialogBuilder()
                .setLayout(
                        ResourceHelper.layout("m4399_ope_support_dialog_progress_layout"))
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setTheme(ResourceHelper.style("m4399.Theme.Dialog.Base")));
        this.message = message;
    }

    public ProgressDialog(Activity context, int messageId) {
        super(context, new DialogBuilder()
                .setLayout(
                        ResourceHelper.layout("m4399_ope_support_dialog_progress_layout"))
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setTheme(ResourceHelper.style("m4399.Theme.Dialog.Base")));
        // The id is resolved right away through ResourceHelper, so both constructors end up
        // storing a CharSequence.
        this.message = ResourceHelper.getString(messageId);
    }

    public static ProgressDialog create(Activity context,
            int messageId) {
        // Shows the dialog immediately and returns it so the caller can dismiss it later.
        ProgressDialog progressDialog = new ProgressDialog(context, messageId);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Create the dialog with a message and show it.
     */
    public static ProgressDialog create(Activity context, CharSequence message) {
        ProgressDialog progressDialog = new ProgressDialog(context, message);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Replaces the message text after creation, using a string resource id.
     */
    public void setMessageRes(int messageId) {
        setTextRes(ResourceHelper.id("m4399_id_tv_progress_message"), messageId);
    }

    @Override
    protected void initViews() {
        // An empty message leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(message)) {
            setText(ResourceHelper.id("m4399_id_tv_progress_message"), message);
        }
    }

    @Override
    protected void initData() {
        ProgressIndicator.bind((ImageView) findViewById(ResourceHelper.id("m4399_id_iv_cpb")),
                ResourceHelper.getColor(ResourceHelper.color("m4399_color_progress")),
                0);
    }
}
