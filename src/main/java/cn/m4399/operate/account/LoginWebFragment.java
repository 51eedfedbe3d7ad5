/*
 * Hosts the web login page and turns its OAuth callback into a login result. The WebView loads
 * entryUrl. When a URL begins with CALLBACK_URL, requestLogin fetches an OauthModel from that URL.
 * If verification is needed, the captcha answer is sent back to the same URL. The outcome goes to
 * LoginResultHub, and the activity is finished. isReady prepares oauthAction and the
 * OauthLauncher, which the JavaScript interface's doOauthLogin and onActivityResult then share.
 * The page can also query and start the game box download. Pressing back walks the web history, or
 * else cancels with code 18.
 */
package cn.m4399.operate.account;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.StatEvent;
import cn.m4399.operate.Downloader;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.LegacyCleaner;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyLauncher;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.FileOpener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.JsBridge;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.ResultCallback;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    /**
     * Prefix match only; the full callback URL, query included, is what gets requested.
     */
    private static final String CALLBACK_URL =
            "https://m.4399api.com/openapi/oauth-callback.html";
    /**
     * Created in requestLogin; the error, success and cancel paths all dismiss it, so they assume
     * requestLogin ran first.
     */
    private ProgressDialog loadingDialog;
    /**
     * Set in isReady, which must run before doOauthLogin or onActivityResult use it.
     */
    private OauthLauncher oauthLauncher;
    private String oauthAction;

    /**
     * Repeats the callback request with the captcha answer as JSON; the reply goes through the
     * same error/response branches, so another verify round is possible.
     */
    private void loginWithCaptcha(final String url, RetValue retValue) {
        HttpClient.request().url(url)
                .param("captcha", retValue.jsonfy())
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            onLoginError(url, result);
                        } else {
                            onLoginResponse(url, result);
                        }
                    }
                });
    }

    /**
     * Reports a stat event with the URL, code and message, then delivers the failure before
     * finishing.
     */
    private void onLoginError(String requestUrl, AlResult<OauthModel> result) {
        loadingDialog.dismiss();
        new StatEvent().event("login.web.calllback")
                .url(requestUrl)
                .code(result.code())
                .message(result.message()).commit();
        LoginResultHub.get().deliver(result);

        finishActivity();
    }

    /**
     * Records the account type when a user is present; unlike onLoginError, the activity is
     * finished before the result is delivered.
     */
    private void onLoginSuccess(AlResult<OauthModel> result) {
        loadingDialog.dismiss();
        if (result.data() != null) {
            UserModel userModel = result.data().userModel;
            if (userModel != null) {
                SharedPrefs.put("key_login_type", userModel.accountType);
            }
        }

        finishActivity();

        LoginResultHub.get().deliver(result);
    }

    /**
     * data() is dereferenced directly, so a successful result is expected to carry a model.
     */
    private void onLoginResponse(final String requestUrl, AlResult<OauthModel> result) {
        final OauthModel model = result.data();
        // Should verify
        if (model.needVerify()) {
            new VerifyLauncher().verify(getActivity(), model.verifyModel, "",
                    new ResultCallback<RetValue>() {
                        @Override
                        public void onResult(AlResult<RetValue> result) {
                            if (result.success()) {
                                loginWithCaptcha(requestUrl, result.data());
                            } else if (ResourceHelper.getString(
                                    ResourceHelper.stringId("m4399_ope_verify_cancelled")).equals(
                                    result.message())) {
                                setupWebView();
                                loadingDialog.dismiss();
                            } else {
                                // Any other verify failure is wrapped as an OauthModel result and
                                // passed to onLoginSuccess, which dismisses, finishes and delivers
                                // whatever it receives.
                                onLoginSuccess(new AlResult<OauthModel>(result));
                            }
                        }
                    });
        } else {
            onLoginSuccess(result);
            // Only this path resets the hub after delivering.
            LoginResultHub.get().reset();
        }
    }

    private void requestLogin(final String requestUrl) {
        // A new dialog is built for each callback request and shown until a branch dismisses it.
        loadingDialog =
                new ProgressDialog(getActivity(),
                        ResourceHelper.stringId("m4399_ope_loading"));
        loadingDialog.show();

        HttpClient.request().url(requestUrl)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            onLoginError(requestUrl, result);
                        } else {
                            onLoginResponse(requestUrl, result);
                        }
                    }
                });
    }

    private void setupWebView() {
        webView.loadUrl(entryUrl, new WebErrorListener() {
                    @Override
                    public void onWebError(String page, String error) {
                        // The base class handles the error first; the page, user agent and error
                        // are then reported.
                        LoginWebFragment.super.onWebError(page, error);

                        new StatEvent().event("login.web.load_url")
                                .url(page)
                                .userAgent(webView.getUserAgent())
                                .message(error).commit();
                    }
                },
                new JsBridge[]{
                        // OAuth callback: request the login result
                        new JsBridge() {
                            @Override
                            public boolean handle(WebView view, String url) {
                                // Every matching URL, including any repeat, starts a new login
                                // request.
                                requestLogin(url);

                                return true;
                            }

                            @Override
                            public boolean accept(String url) {
                                return url.startsWith(CALLBACK_URL);
                            }
                        },
                        // 处理客服中心
                        new JsBridge() {

                            @Override
                            public boolean handle(WebView view, String url) {
                                // URLs containing "sdk_54kf" open in a full-screen HTML fragment
                                // inside OperateActivity; this bridge returns false, whereas the
                                // callback bridge returns true.
                                HtmlFullScreenFragment54.builder()
                                        .url(url)
                                        .launch(getActivity(), OperateActivity.class);
                                return false;
                            }

                            @Override
                            public boolean accept(String url) {
                                return url.contains("sdk_54kf");
                            }
                        }});
    }

    @Override
    protected boolean isReady() {
        // getArguments() is dereferenced without a check, so this fragment must be created with
        // arguments.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthLauncher = new OauthLauncher();

        return super.isReady();
    }

    @Override
    public void onViewCreated(View view, Bundle data) {
        // Pages reach WechatSupport under the name "javaWechatLoginSupport".
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        setOrientation(OperateCenter.getInstance().getConfig().getLoginOrientation());

        // Runs after the JS interface and downloader are attached, so the first page load already
        // has them.
        setupWebView();

        LegacyCleaner.clean(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        oauthLauncher.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public boolean isInterceptingBack() {
        // getUrl() may be null; String.valueOf turns that into "null" rather than failing.
        if (webView.canGoBack(String.valueOf(webView.getUrl()))) {
            webView.goBack();
        } else {
            finishActivity();

            // Cancel is code 18; the activity finishes first, then the result is delivered.
            LoginResultHub.get().deliver(new AlResult<OauthModel>(18, false,
                    ResourceHelper.stringId("m4399_ope_account_login_user_cancelled")));
        }

        // Returns true on both branches.
        return true;
    }

    /**
     * Binds every download to the gamecenter package name.
     */
    private static class GameBoxDownloader extends Downloader {
        @Override
        public void start(String url) {
            super.download(url, "com.m4399.gamecenter");
        }

        @Override
        protected void onExisting(DownloadTask task) {
            // The current state is queried again by URL and package instead of being read from the
            // task.
            int state =
                    Downloader.query(task.url(), "com.m4399.gamecenter").state();

            switch (state) {
                // State 0 is only logged.
                case 0:
                    Logger.info("game box already download and use it");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // A finished download's file is opened if it exists on disk; if it is gone, the
                    // task starts over.
                    File file = new File(task.path());
                    if (file.exists()) {
                        // The toast tells whether the file could be opened.
                        if (FileOpener.openFile(task.path())) {
                            ToastUtil.show(ResourceHelper.stringId("m4399_download_toast_success"));
                        } else {
                            ToastUtil.show(ResourceHelper.stringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        ToastUtil.show(ResourceHelper.stringId("m4399_download_toast_pending"));

                        task.restart();
                    }
                    break;
                case DownloadManager.STATUS_RUNNING:
                    ToastUtil.show(ResourceHelper.stringId("m4399_download_toast_running"));
                    break;
                // Any other state restarts the task and shows the pending toast.
                default:
                    task.restart();

                    ToastUtil.show(ResourceHelper.stringId("m4399_download_toast_pending"));
            }
        }
    }

    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the same state value that onExisting switches on.
            return Downloader.query(url, "com.m4399.gamecenter").state();
        }

        @Deprecated
        @JavascriptInterface
        public boolean isGameBoxInstalled() {
            return Activities.isGameBoxInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public boolean isWechatInstalled() {
            return Activities.isWechatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            // 启动游戏盒下载
            if (Activities.checkDownload(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Downloader().download(AppConfigs.get()
                                .config()
                                .gameBox
                                .downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Uses the action read in isReady; the result returns through onActivityResult.
            oauthLauncher.startOauth(LoginWebFragment.this, oauthAction);
        }
    }
}
