/*
 * Hosts a web-based user center in a translucent corner fragment and exposes native functions to
 * the page's JavaScript as personalCenter. When the view is created it registers that bridge and
 * subscribes to AppConfigs, so an account change makes the page call its userRefresh function.
 * After each page load it asks the notice service whether the latest notice is unread and, if so,
 * shows a red dot. Bridge calls arrive on the WebView's bridge thread, so most handlers check that
 * the activity is alive and post navigation, dialogs and routing through runOnUiThread. The
 * subscription taken in onViewCreated is released in onDestroy, which also turns immersive mode
 * back on.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.DialogUtils;
import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.NoticeReadRecord;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UnionInfo;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.extension.ics.FeedbackFragment;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.NoticeRequest;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.FileOpener;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.PageClient;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends BaseCornerFragment implements Observer {
    /**
     * Version threshold used by vipClick and creatorCenterClick: when an installed box version
     * compares below it, the box app is started instead of routing to a page.
     */
    private static final String GAME_BOX_MIN_VERSION = "6.6.0.0";

    /**
     * Clears fullScreen before opening this fragment class with the translucent activity theme;
     * url is passed on as the page to load, and 2 and null are passed to openFragment as they
     * stand.
     */
    public static void showUserCenter(Activity activity, String url) {
        fullScreen = false;
        openFragment(activity, UserCenterFragment.class, 2,
                ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent"),
                null, url);
    }

    /**
     * Requests the current notice and, on success, reads its id; if NoticeReadRecord has no read
     * mark for that id, it calls window.msgRedDotVisible in the page. A failed request returns
     * early and leaves the page as it was. It runs from onPageFinished, so the page's scripts have
     * loaded before the function is called.
     */
    private void checkRedDot() {
        new NoticeRequest().send(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(AlResult<JsonResponse> result) {
                if (!result.success()) {
                    return;
                }

                final String id = result.data().json().optString("id");
                final boolean hasRead = new NoticeReadRecord().isRead(id);

                if (!hasRead) {
                    webView.loadUrl("javascript:window.msgRedDotVisible();");
                }
            }
        });
    }

    /**
     * Relaunches the index screen through IndexLauncher while the activity is still alive, then
     * leaves the actual back decision to the base class.
     */
    @Override
    public boolean isInterceptingBack() {
        if (Activities.isAlive(getActivity())) {
            IndexLauncher.launch(getActivity());
        }
        return super.isInterceptingBack();
    }

    @Override
    public void onDestroy() {
        // Unsubscribes first so that update can no longer call into the webview of a fragment
        // being torn down; immersive mode is restored here because touches on the webview pause
        // it.
        AppConfigs.get().unsubscribe(this);
        AppConfigs.get().systemUi().setImmersive(true);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Js interface of the dashboard.
        webView.addJsInterface(new PersonalCenterJsInterface(), "personalCenter");
        // Observe account changes.
        AppConfigs.get().subscribe(this);
        // The replacement client keeps PageClient's behavior and adds the red-dot check each time
        // a page finishes loading.
        webView.setWebViewClient(new PageClient(getActivity(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                checkRedDot();
            }
        });
        // Any touch on the webview pauses immersive mode; returning false leaves the touch
        // unconsumed, so the webview still scrolls and receives clicks.
        findView(ResourceHelper.viewId("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppConfigs.get().systemUi().pauseImmersive();
                return false;
            }
        });
    }

    /**
     * AppConfigs calls this after a change, and only a UserModel argument, which signals an
     * account change, makes the page reload its user data.
     */
    @Override
    public void update(Observable observable, Object o) {
        // Synchronize the data of accounts, on change.
        if (o instanceof UserModel) {
            webView.loadUrl("javascript:window.userRefresh();");
        }
    }

    @Keep
    private class PersonalCenterJsInterface {
        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            UnionInfo unionInfo = RechargeManager.instance().unionInfo();
            // Returns an empty string instead of null when RechargeManager has no union info yet.
            return unionInfo == null ? "" : unionInfo.union;
        }

        @JavascriptInterface
        public String user() {
            UserModel user = AppConfigs.get().currentUser();
            JSONObject jsUser = new JSONObject();
            try {
                jsUser.put("uid", user.uid);
                jsUser.put("accessToken", user.accessToken);
                jsUser.put("state", user.state);
                jsUser.put("avatar", user.avatar);
                jsUser.put("nick", user.nick);
                jsUser.put("name", user.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsUser.toString();
        }

        @JavascriptInterface
        public String device() {
            return AppConfigs.get().deviceInfo();
        }

        @JavascriptInterface
        public String udId() {
            return AppConfigs.get().udid();
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            return false;
        }

        @JavascriptInterface
        public void switchAccount() {
            if (!Activities.isAlive(getActivity())) {
                return;
            }

            if (Activities.isGameBoxEnabled() || !AppConfigs.get().config().account.restrictSwitch) {
                // 22 is passed through to AccountManager as it stands, and this callback ignores
                // the result.
                AccountManager.switchAccount(getActivity(), 22, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                    }
                });

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessage(getActivity(),
                                ResourceHelper.stringId("m4399_ope_index_switch_account_msg"));
                    }
                });
            }
        }

        @JavascriptInterface
        public void backPressed() {
            if (Activities.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closePage();
                    }
                });
            }
        }

        /**
         * Accepted from the page but has no native action.
         */
        @JavascriptInterface
        public void personalSettingClick() {
        }

        @JavascriptInterface
        public void websiteClick() {
            if (Activities.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxRouter().website().navigate(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void giftClick(String json) {
            try {
                JSONObject params = new JSONObject(json);
                final String url = params.optString("action");
                if (Activities.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxRouter().gift(url).navigate(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void dynamicClick() {
            if (Activities.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxRouter().dynamic().navigate(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void qaClick() {
            if (Activities.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxRouter().qa().navigate(getActivity());
                    }
                });
            }
        }

        /**
         * Open the complaint page over the corner pages.
         */
        @JavascriptInterface
        public void feedbackClick() {
            if (Activities.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FeedbackFragment.open(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void toolItemClick(final String json) {
            if (Activities.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject itemJson = new JSONObject(json);
                            int itemId = itemJson.optInt("id");
                            String title = itemJson.optString("title");
                            String url = itemJson.optString("url");
                            new GameBoxRouter().withUrl(url).tool(itemId, title, url)
                                    .title(title)
                                    .navigate(getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void alHtmlClick(String json) {
            try {
                JSONObject params = new JSONObject(json);
                final String name = params.optString("name");
                final String url = params.optString("url");
                final boolean isReportViolation = params.optBoolean("isReportViolationType", false);

                final FragmentActivity activity = getActivity();
                if (Activities.isAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog;
                            if (isReportViolation) {
                                dialog = new ReportViolationDialog(activity, null,
                                        name,
                                        UrlParams.append(url,
                                                "sdk_version=" + AppConfigs.sdkVersion()));

                            } else {
                                dialog = new UserCenterHtmlDialog(activity, name, url);
                            }

                            dialog.show();
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void circleItemClick(final String json) {
            try {
                JSONObject itemJson = new JSONObject(json);
                final int topicId = itemJson.getInt("tid");
                if (Activities.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Opens the thread inside the circle whose id comes from the server
                            // config, passing the extra_user_center_dialog string along with it.
                            new GameBoxRouter().circleThread(topicId,
                                    AppConfigs.get().config().circle.id,
                                    "extra_user_center_dialog")
                                    .navigate(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void recommendItemClick(String json) {
            try {
                JSONObject params = new JSONObject(json);
                final String name = params.optString("name");
                final String url = params.optString("url");
                final int id = params.optInt("id");

                if (!Activities.isAlive(getActivity())) {
                    return;
                }

                if (GameBoxRouter.isActionSupported("com.m4399.gamecenter.action.ROUTER")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxRouter().gameDetail(id).navigate(getActivity());
                        }
                    });

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new UserCenterHtmlDialog(getActivity(), name, url).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void vipClick() {
            if (Activities.isAlive(getActivity())) {
                if (!TextUtils.isEmpty(FileOpener.gameBoxVersion())
                        && FileOpener.compareVersions(FileOpener.gameBoxVersion(), GAME_BOX_MIN_VERSION) < 0) {
                    // Open game box.
                    OperateCenter.getInstance().startGameBox(getActivity());

                } else {
                    // Open the vip webpage.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxRouter().vip().navigate(getActivity());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void creatorCenterClick() {
            if (Activities.isAlive(getActivity())) {
                if (!TextUtils.isEmpty(FileOpener.gameBoxVersion())
                        && FileOpener.compareVersions(FileOpener.gameBoxVersion(), GAME_BOX_MIN_VERSION) < 0) {
                    // Open game box.
                    OperateCenter.getInstance().startGameBox(getActivity());

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxRouter().creatorCenter().navigate(getActivity());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void serviceClick() {
            ServerConfig serverConfig = AppConfigs.get().config();
            if (serverConfig.service.enabled) {
                new HtmlFullScreenFragment54().open(getActivity(),
                        serverConfig.service.url, null);
            }
        }

        @JavascriptInterface
        public void itemClick(String json) {
            try {
                final JSONObject params = new JSONObject(json);
                final String itemKey = params.optString("source");
                if (Activities.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (itemKey) {
                                case "strategy":
                                    new GameBoxRouter().strategy().navigate(getActivity());
                                    break;

                                case "circle":
                                    new GameBoxRouter().circle().navigate(getActivity());
                                    break;

                                case "coupon":
                                    UserCenterDialog userCenterDialog =
                                            new UserCenterDialog(getActivity(),
                                                    AppConfigs.get().config().coupon.url, "", false);
                                    userCenterDialog.show();
                                    break;

                                case "service":
                                    new HtmlFullScreenFragment54()
                                            .open(getActivity(), params.optString("serviceUrl"),
                                                    params.optJSONObject("config"));
                                    break;
                            }

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
