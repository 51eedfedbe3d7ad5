/*
 * Runs China Unicom's one-key login. The constructor builds the screen's config from a privacy
 * template and two agreement links, and the base class keeps the callback. start asks the
 * carrier's pre-login, with the given activity, for the masked number and access code. On success
 * it opens WoLoginActivity with both as extras; on any other code it logs and runs the unavailable
 * runnable instead.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;

import com.unicom.wo.PreLogin;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.ServerApi;
import cn.m4399.operate.account.onekey.main.OneKeyProvider;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;

/**
 * China Unicom's one-key login: the carrier's pre-login gives the masked number and an access
 * code, and {@link WoLoginActivity} shows the number and hands the code on.
 */
public class WoLoginProvider extends OneKeyProvider {

    static final String TERMS_URL = "https://m.api.example/openapiv2/agreement-unicom.html";
    static final String PRIVACY_URL = "https://m.api.example/openapiv2/agreement-privacy.html";

    /**
     * @param callback hears the access code, or 80200 (back) or 80201 (another way)
     */
    public WoLoginProvider(ResultCallback<String> callback) {
        // The link order matters: PrivacyTextBuilder gives the first %s of the template the terms
        // title and the second the privacy policy title.
        super(new LoginConfig(ResourceHelper.getString("unicom_label_privacy_template"),
                new ServerApi.AgreementLink(ResourceHelper.getString("unicom_label_terms"), TERMS_URL),
                new ServerApi.AgreementLink(ResourceHelper.getString("ct_account_label_privacy_policy"), PRIVACY_URL)),
                callback);
    }

    @Override
    public void start(final Activity activity, final Runnable unavailable) {
        PreLogin.request(activity, new PreLogin.Callback() {
            @Override
            public void onResult(int code, String message, String maskedPhone, String accessCode) {
                // Any code but CODE_OK opens no screen; OneKeyManager's runnable then reports
                // CODE_UNAVAILABLE so the caller can log in another way.
                if (code != PreLogin.CODE_OK) {
                    Logger.debug("Unicom pre-login: %d %s", code, message);
                    unavailable.run();
                    return;
                }
                // The screen is started from the caller's activity, so it opens over that page.
                activity.startActivity(new Intent(activity, WoLoginActivity.class)
                        .putExtra(WoLoginActivity.KEY_DESENSITISED_PHONE_NO, maskedPhone)
                        .putExtra(WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE, accessCode));
            }
        });
    }
}
