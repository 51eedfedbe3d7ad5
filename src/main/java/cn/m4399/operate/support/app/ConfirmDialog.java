/*
 * Confirmation dialog that sets the confirm layout on the builder before AbsDialog receives it and
 * falls back to a medium width. It shows an optional scrolling message alongside the action-dialog
 * title and buttons.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceHelper;

public class ConfirmDialog extends ActionDialog {

    private CharSequence message;

    public ConfirmDialog(Activity context,
            DialogBuilder dialogBuilder) {
        super(context, dialogBuilder.setLayout(
                ResourceHelper.layout("m4399_ope_support_dialog_confirm_layout")));
        // The medium width is written only when the caller left widthRes at 0. It goes into the
        // builder after super has already received it.
        if (dialogBuilder.widthRes == 0) {
            dialogBuilder.setWidth(ResourceHelper.dimen("m4399_dialog_width_medium"));
        }
    }

    public ConfirmDialog(Activity context,
            DialogBuilder dialogBuilder, int messageRes) {
        this(context, dialogBuilder);
        // The delegated constructor runs first, so the message is resolved from the activity's
        // resources and assigned afterwards.
        this.message = context.getString(messageRes);
    }

    public ConfirmDialog(Activity context,
            DialogBuilder dialogBuilder,
            CharSequence message) {
        this(context, dialogBuilder);
        this.message = message;
    }

    @Override
    protected void initData() {
        // The message stub is inflated only for non-empty text, so an absent message adds no view.
        // ScrollingMovementMethod lets long text scroll inside the TextView.
        if (!TextUtils.isEmpty(message)) {
            ViewStub stub = (ViewStub) findViewById(
                    ResourceHelper.id("m4399_component_stub_msg_view"));
            stub.inflate();
            TextView msgView = (TextView) findViewById(ResourceHelper.id("m4399_component_tv_message"));
            msgView.setMovementMethod(new ScrollingMovementMethod());
            msgView.setText(message);
        }
    }
}
