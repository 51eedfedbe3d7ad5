package cn.m4399.operate.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Logs in through the game box: asks the box for an OAuth code, turns the code into the user at
 * the sign-in callback, and hands the result to {@link LoginResultHub}.
 */
public class OauthLauncher {

    static final String CALLBACK_URL = "https://m.4399api.com/openapi/oauth-callback.html";
    /**
     * Answers under any other request code are ignored by onActivityResult.
     */
    private static final int REQUEST_OAUTH = 0x0399;

    /**
     * Ask the game box for an OAuth code with {@code action}.
     */
    public void startOauth(Fragment fragment, String action) {
        // The package pins the intent to the game box. Without it installed,
        // startActivityForResult throws ActivityNotFoundException.
        Intent intent = new Intent(action).setPackage("com.m4399.gamecenter")
                .putExtra("client_id", AppConfigs.get().options().clientInfo.clientId)
                .putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .putExtra("package", fragment.getActivity().getPackageName());
        try {
            fragment.startActivityForResult(intent, REQUEST_OAUTH);
        } catch (ActivityNotFoundException e) {
            // No game box is reported as a cancellation by the same path, so the pending login
            // still hears a result and the page closes.
            onActivityResult(fragment.getActivity(), REQUEST_OAUTH, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Take the game box's answer (the extra {@code code}); answers to other requests are left
     * alone. The page closes when the result is delivered.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_OAUTH) {
            return;
        }
        // data is null when the box closed without answering.
        String code = data == null ? null : data.getStringExtra("code");
        // A cancel, a failed answer and an OK without a code all end the same way, as code 18,
        // user cancelled.
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(code)) {
            LoginResultHub.get().deliver(new AlResult<OauthModel>(18, false,
                    ResourceHelper.stringId("m4399_ope_account_login_user_cancelled")));
            activity.finish();
            return;
        }
        // appendQueryParameter encodes the code, so characters like & or = in it survive.
        String url = Uri.parse(CALLBACK_URL).buildUpon().appendQueryParameter("code", code).build().toString();
        HttpClient.request().url(url).execute(OauthModel.class, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                // The page closes whatever the exchange answered, success or failure.
                activity.finish();
                LoginResultHub.get().deliver(result);
            }
        });
    }
}
