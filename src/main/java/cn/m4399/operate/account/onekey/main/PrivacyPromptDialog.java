/*
 * A dialog that asks the user to accept the privacy terms before continuing. It inflates the
 * layout named by the config, wires a cancel button that only dismisses and a confirm button that
 * calls onConfirm and then dismisses, and fills a text view with clickable agreement links built
 * from the same config. Subclasses supply what happens on confirm and on a link tap; the owner
 * activity set in the constructor is what the link builder receives.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.ServerApi;
import cn.m4399.operate.support.ResourceHelper;

/**
 * The dialog for privacy confirmation.
 */
public abstract class PrivacyPromptDialog extends Dialog {

    private final LoginConfig config;
    private final int contentLayoutId;

    public PrivacyPromptDialog(Activity activity, LoginConfig config) {
        super(activity, ResourceHelper.styleId("ct_account_dialog_theme"));

        // The layout id is read here but only inflated in onCreate, so the config must already
        // name a valid layout when the dialog is built.
        this.contentLayoutId = config.privacyDialogLayout();
        this.config = config;
        // Recording the owner lets getOwnerActivity below hand the same activity to the link
        // builder when a link is tapped.
        setOwnerActivity(activity);
    }

    abstract public void onPrivacyLinkClick(Activity activity, ServerApi.AgreementLink link);

    abstract public void onConfirm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.contentLayoutId);

        findViewById(ResourceHelper.viewId("ct_account_dialog_cancel")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        findViewById(ResourceHelper.viewId("ct_account_dialog_confirm")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onConfirm runs before dismiss, so the subclass still sees the dialog
                        // open while it reacts.
                        onConfirm();
                        dismiss();
                    }
                });

        final TextView privacy = (TextView) findViewById(ResourceHelper.viewId("ct_account_dialog_privacy"));
        // Without this movement method the link spans in the built text would not receive taps.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        // Remove the highlight background color of TextView.
        privacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        // The builder turns the config into styled text, and each link tap is forwarded to the
        // subclass through onPrivacyLinkClick.
        privacy.setText(
                new PrivacyTextBuilder() {

                    @Override
                    protected void onLinkClick(Activity activity, ServerApi.AgreementLink link) {
                        onPrivacyLinkClick(activity, link);
                    }

                    @Override
                    public Activity getActivity(View v) {
                        return getOwnerActivity();
                    }
                }.build(this.config));
    }
}
