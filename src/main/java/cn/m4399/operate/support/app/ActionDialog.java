/*
 * Dialog base that fills an AbsDialog layout from the builder's params in initViews. It sets or
 * hides the title and inflates a view stub for each of the two action buttons that has text or a
 * text resource. It then wires their listeners and styles the action row for two, one or no
 * buttons before applying the width. A button's view exists only after its stub is inflated, so
 * each stub is inflated before its text is set.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceHelper;

public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity context,
            DialogBuilder dialogBuilder) {
        super(context, dialogBuilder);
    }

    /**
     * A button counts as present when it has non-empty text or a positive resource id. Ids of 0 or
     * below mean unset.
     */
    private boolean hasContent(CharSequence text, int textId) {
        return !TextUtils.isEmpty(text) || textId > 0;
    }

    /**
     * Clicking the view calls actionListener with this dialog and the given action constant. A
     * view that isn't found is skipped silently.
     */
    protected void setActionButton(int viewId, final int action,
            final DialogInterface.OnClickListener actionListener) {
        View label = findViewById(viewId);
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onClick(ActionDialog.this, action);
                }
            });
        }
    }

    @Override
    protected void initViews() {
        // titleRes is applied after title, so it overrides it when both are set.
        if (params.title != null) {
            setTitle(params.title);
        }
        if (params.titleRes > 0) {
            setTitle(params.titleRes);
        }

        // 0 when there is neither a non-empty title nor a positive titleRes, and the title view is
        // then hidden with GONE. Otherwise it is 1 and the view is shown.
        int titleState = TextUtils.isEmpty(params.title) && params.titleRes <= 0 ? 0 : 1;
        View title = findViewById(ResourceHelper.id("m4399_id_tv_dialog_title"));
        if (title != null) {
            title.setVisibility(titleState == 0 ? View.GONE : View.VISIBLE);
        }

        boolean hasNegative = hasContent(params.positiveText, params.positiveRes);
        if (hasNegative) {
            // The stub must be inflated before setText or setTextRes, because the button view only
            // exists afterwards. Literal text takes precedence over the resource id.
            inflateStub(ResourceHelper.id("m4399_id_stub_negative_container"));
            if (TextUtils.isEmpty(params.positiveText)) {
                setTextRes(ResourceHelper.id("m4399_id_tv_negative"), params.positiveRes);
            } else {
                setText(ResourceHelper.id("m4399_id_tv_negative"), params.positiveText);
            }

            if (params.positiveListener != null) {
                setActionButton(ResourceHelper.id("m4399_id_tv_negative"),
                        DialogInterface.BUTTON_NEGATIVE, params.positiveListener);
            }
        }

        boolean hasPositive = hasContent(params.negativeText, params.negativeRes);
        if (hasPositive) {
            inflateStub(ResourceHelper.id("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextRes(ResourceHelper.id("m4399_id_tv_positive"), params.negativeRes);
            } else {
                setText(ResourceHelper.id("m4399_id_tv_positive"), params.negativeText);
            }

            if (params.negativeListener != null) {
                setActionButton(ResourceHelper.id("m4399_id_tv_positive"),
                        DialogInterface.BUTTON_POSITIVE, params.negativeListener);
            }
        }

        // The whole actions container collapses when neither button is present.
        setVisibleOrGone(ResourceHelper.id("m4399_id_dialog_actions_container"),
                hasNegative || hasPositive);

        // With two buttons, a vertical divider is inflated between them. With one button, it gets
        // the single-button background, and the tv_negative one also gets the primary text color.
        // For example, a dialog with text for just one button skips the divider and restyles that
        // button as the lone one.
        if (hasNegative && hasPositive) {
            inflateStub(ResourceHelper.id("m4399_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                TextView btnNegative = (TextView) findViewById(ResourceHelper.id("m4399_id_tv_negative"));
                btnNegative.setTextColor(
                        ResourceHelper.getColor(ResourceHelper.color("m4399_color_primary")));
                btnNegative.setBackgroundResource(
                        ResourceHelper.drawable("m4399_ope_support_dialog_btn_single_bg"));
            }
            if (hasPositive) {
                findViewById(ResourceHelper.id("m4399_id_tv_positive"))
                        .setBackgroundResource(
                                ResourceHelper.drawable("m4399_ope_support_dialog_btn_single_bg"));
            }

            // With no buttons, the surrounding container and divider are hidden too, when the
            // layout has them.
            if (!hasNegative && !hasPositive) {
                View container = findViewById(ResourceHelper.id("m4399_id_ll_container"));
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                View divider = findViewById(ResourceHelper.id("m4399_id_divider"));
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }

        // Width is applied last, after all visibility changes.
        applyWidth();
    }
}
