/*
 * A full-screen web page for out-of-app real-name verification. The page reports completion
 * through one of two JavaScript bridges, which sets a flag. When the fragment is destroyed with
 * the flag set, the user profile is reloaded, the account is logged in again with the new data,
 * and a close broadcast is sent.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.LoginModel;
import cn.m4399.operate.account.AccountUtil;
import cn.m4399.operate.aga.anti.CloseDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Set by either bridge and read only in onDestroy.
     */
    private boolean realNameDone;

    /*外网实名页面关闭后：
     * 1、重新拉取用户资料
     * 2、用新资料更新账号状态，并广播关闭对话框
     * 3、回调结果
     */
    private void syncAndFinish() {
        // The reload is asynchronous. The nested login, the success notice and the close broadcast
        // all happen later, in its callback.
        AppConfigs.instance().reloadUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(final AlResult<UserModel> result) {
                if (result.success()) {
                    AppConfigs.instance().accountManager().login(result.data(), false, true, new ResultCallback<LoginModel>() {
                        @Override
                        public void onResult(final AlResult<LoginModel> result) {
                            if (AccountUtil.hasError(result)) {
                                ToastUtil.show(result.message());
                            } else {
                                AppConfigs.instance().accountManager().notifyLoginSuccess();

                                Intent intent = new Intent(CloseDialog.CLOSE_ACTION);
                                // The fragment is already detached once the async reload returns,
                                // so the broadcast goes out through the app context.
                                AppConfigs.instance().context().sendBroadcast(intent);
                                // Follow-up runs only after the successful login has been
                                // announced and the close broadcast sent.
                                if (AccountUtil.needsFollowUp(result)) {
                                    AccountUtil.followUp();
                                }
                            }
                        }
                    });
                } else {
                    ToastUtil.show(result.message());
                }
            }
        });

        // This runs synchronously, before the reload above returns, so the result callback always
        // receives OK whatever the reload or login later reports.
        if (AppConfigs.instance().resultCallback() != null) {
            AppConfigs.instance().resultCallback().onResult(AlResult.OK);
        }
    }

    @Keep
    private class ForeignJsInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void finishActivity(String descriptor) {
            // Marks completion so onDestroy runs the sync. The fragment's finishActivity is
            // inherited.
            realNameDone = true;
            ForeignFragment.this.finishActivity();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String device() {
            return AppConfigs.instance().device();
        }
    }

    @Override
    public void onDestroy() {
        // Without a completion signal from the page, closing the fragment skips the sync entirely.
        if (realNameDone) {
            syncAndFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The object named "android" exposes finishActivity and device. The fragment itself, named
        // "AppBridge", exposes send. Both are added before super, presumably so they are in place
        // before the page loads.
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void send(String message) {
        try {
            JSONObject object = new JSONObject(message);
            // A missing "name" gives an empty string, which matches none of the three actions and
            // leaves the flag as it was.
            String action = object.optString("name", "");
            if ("sec:abroad/realname/success".equals(action) ||
                    "sec:guardian/updated".equals(action) ||
                    "sec:realname/updated".equals(action)) {
                realNameDone = true;
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and the flag is left unchanged.
            e.printStackTrace();
        }
    }
}
