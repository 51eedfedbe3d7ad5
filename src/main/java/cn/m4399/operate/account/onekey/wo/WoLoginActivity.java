/*
 * A full-screen login page for a carrier one-key login that shows a masked phone number, a logo,
 * carrier branding and privacy terms, and reports the outcome to a callback. onCreate first reads
 * the masked number, access code, config and callback, because the layout id comes from that
 * config, then builds the views. Every outcome goes through onLoginResult: a login tap, the
 * other-login link and the back key. That method restores the button, tells the callback and
 * decides whether to close the page. A login tap goes ahead only when the privacy box is ticked or
 * the prompt dialog is confirmed.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.ServerApi;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyManager;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacyTextBuilder;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.ExtendViews;

/**
 * Activity for CU OneKey login.
 */
public class WoLoginActivity extends FragmentActivity {

    /**
     * These are intent extra keys for the masked phone number and the access code. Package
     * visibility lets the code that starts this activity in the same package fill them in.
     */
    static final String KEY_DESENSITISED_PHONE_NO = "WoLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_DESENSITISED_ACCESS_CODE = "WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE";

    /**
     * This result code marks a user cancel from the back key, and onLoginResult always closes the
     * page on it.
     */
    private static final int CODE_CANCELLED = 80200;
    private static final int CODE_SUCCESS = 0;

    private ResultCallback<String> loginCallback;
    private LoginConfig config;

    private String desensitisedPhone;
    private String accessCode;

    /**
     * This holds the time of the last accepted login tap and is used to drop rapid repeat taps.
     */
    private long lastClickTime;

    private void handleLoginClick() {
        long current = System.currentTimeMillis();
        // Taps within 500 ms of the last accepted one are ignored. For example, taps at 1000 and
        // 1400 ms are 400 ms apart, so the second is dropped.
        if (current - lastClickTime <= 500) {
            return;
        }

        lastClickTime = current;
        // The spinner shown here is undone at the start of onLoginResult. Because the result is
        // reported straight after, the loading state lasts only for this call.
        showLoading();
        onLoginResult(AlResult.OK);
    }

    /**
     * The id must exist in the current layout, since the view is used without a null check.
     */
    private void bindClick(int id, View.OnClickListener onClickListener) {
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(onClickListener);
    }

    private void showHtmlDialog(ServerApi.AgreementLink link) {
        new HtmlFullScreenDialog(
                this, link.url(),
                new AbsDialog.DialogBuilder().setTitle(link.title()))
                .show();
    }

    /**
     * The button and label are restored first, so every exit path leaves the view usable. The
     * callback is then told the result, and finally the page may close.
     */
    private void onLoginResult(AlResult<Void> result) {
        // Stop animation and change view style.
        findViewById(ResourceHelper.viewId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResourceHelper.viewId("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = (ImageView) findViewById(ResourceHelper.viewId("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        long code = result.code();
        // With no callback, the user only sees a toast, but the close rules below still apply.
        if (loginCallback == null) {
            Toast.makeText(
                    this,
                    ResourceHelper.stringId("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT).show();
        } else if (code == CODE_SUCCESS) {
            // On success the access code from the intent becomes the result data. On failure the
            // data is an empty string and the message is passed on.
            loginCallback.onResult(new AlResult<String>(result.code(), true, "success", accessCode));
        } else {
            loginCallback.onResult(new AlResult<String>(result.code(), false, result.message(), ""));
        }

        // The page closes on success, on a switch to another login way, and on a cancel. On other
        // failures it closes only when the config asks for that and the other-login link is not
        // visible, so the user is not stuck.
        if (code == CODE_SUCCESS || code == OneKeyManager.CODE_OTHER_WAY || code == CODE_CANCELLED
                // When the other login way is hidden, simply close before returning.
                || (config.finishOnFailure() && !isOtherLoginVisible())) {
            finish();
        }
    }


    private void readIntentExtras() {
        Intent it = getIntent();
        if (it != null) {
            desensitisedPhone = it.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = it.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }

        if (TextUtils.isEmpty(desensitisedPhone)) {
            // A missing or empty masked number falls back to a default label string.
            desensitisedPhone = getString(ResourceHelper.stringId("ct_account_label_desensitise_phone_no_default"));
        }

        // The manager's current provider must be a WoLoginProvider, or this cast throws. The
        // config and callback are taken from it, and every later method reads them.
        WoLoginProvider provider = (WoLoginProvider) OneKeyManager.getInstance().provider();
        this.config = provider.config();
        this.loginCallback = provider.callback();
    }

    private void initPrivacyText() {
        TextView privacy = (TextView) findViewById(ResourceHelper.viewId("ct_auth_privacy_text"));
        // Link taps open the agreement page in a full-screen HTML dialog over this activity.
        privacy.setText(new PrivacyTextBuilder() {
            @Override
            protected void onLinkClick(Activity activity, ServerApi.AgreementLink link) {
                showHtmlDialog(link);
            }

            @Override
            public Activity getActivity(View v) {
                return WoLoginActivity.this;
            }
        }.build(this.config));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        // Remove the highlight background color of TextView.
        privacy.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initViews() {
        bindClick(ResourceHelper.viewId("ct_account_nav_return"), new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bindClick(
                ResourceHelper.viewId("ct_account_other_login_way"),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The other-login link reports CODE_OTHER_WAY, which closes the page.
                        onLoginResult(new AlResult<Void>(OneKeyManager.CODE_OTHER_WAY, false, ResourceHelper.stringId("unicom_message_80201")));
                    }
                });


        ImageView logo = (ImageView) findViewById(ResourceHelper.viewId("ct_account_app_logo"));
        // Use the configured logo, else the default one when the layout has none.
        if (this.config.appLogo() != 0) {
            logo.setImageResource(this.config.appLogo());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(MNC.current().defaultAppLogo());
        }

        TextView phone = (TextView) findViewById(ResourceHelper.viewId("ct_account_insensitive_phone"));
        phone.setText(desensitisedPhone);

        TextView brandView = (TextView) findViewById(ResourceHelper.viewId("ct_account_brand_view"));
        brandView.setText(ResourceHelper.stringId("unicom_label_service_provider"));
        Drawable brandDrawable = getResources().getDrawable(ResourceHelper.drawableId("unicom_account_brand_logo"));
        brandView.setCompoundDrawablesWithIntrinsicBounds(brandDrawable, null, null, null);

        bindClick(ResourceHelper.viewId("ct_account_login_btn"), new View.OnClickListener() {
            public void onClick(View v) {
                final CheckBox checkBox = (CheckBox) findViewById(ResourceHelper.viewId("ct_auth_privacy_checkbox"));
                // An unticked box opens the prompt instead. Confirming there starts the login and
                // then ticks the box so the next tap goes straight through.
                if (checkBox.isChecked()) {
                    handleLoginClick();
                } else {
                    new PrivacyPromptDialog(WoLoginActivity.this, config) {

                        @Override
                        public void onConfirm() {
                            handleLoginClick();
                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyLinkClick(Activity activity, ServerApi.AgreementLink link) {
                            showHtmlDialog(link);
                        }
                    }.show();
                }
            }
        });

        initPrivacyText();
        ExtendViews.attach((ViewGroup) findViewById(ResourceHelper.viewId("ct_account_extend_view_container")), this.config.extendViews());
        // The initial state of the privacy checkbox comes from the config.
        ((CheckBox) findViewById(ResourceHelper.viewId("ct_auth_privacy_checkbox"))).setChecked(this.config.privacyChecked());

        // Register this activity with the one-key manager.
        OneKeyManager.getInstance().activityTracker().add(this);
    }

    private void showLoading() {
        // Clear text, set gone and start animation.
        findViewById(ResourceHelper.viewId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResourceHelper.viewId("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loading = (ImageView) findViewById(ResourceHelper.viewId("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        Animation loadingAnimation = AnimationUtils.loadAnimation(
                this,
                ResourceHelper.animId("ct_account_rotate_anim_iv"));
        loading.startAnimation(loadingAnimation);
    }

    private boolean isOtherLoginVisible() {
        View otherLogin = findViewById(ResourceHelper.viewId("ct_account_other_login_way"));
        // A missing view counts as hidden, and so does any visibility other than VISIBLE.
        return otherLogin != null && otherLogin.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish so the config's enter and exit animations replace the
        // default transition. It needs config to be set, which readIntentExtras does first.
        overridePendingTransition(this.config.enterAnim(), this.config.exitAnim());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key reports CODE_CANCELLED through the same path, so the callback hears of the
        // cancel.
        onLoginResult(new AlResult<Void>(CODE_CANCELLED, false, ResourceHelper.stringId("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView because the layout id comes from the config read
        // here.
        readIntentExtras();
        setContentView(this.config.loginLayout());
        initViews();
    }
}
