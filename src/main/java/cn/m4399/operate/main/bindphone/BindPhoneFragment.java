/*
 * Hosts a full-screen web page for binding a phone and passes its outcome to the SDK's result
 * listener. The page's script calls onResult through the "bindPhoneCallback" bridge, which stores
 * a code and message and closes the activity. onDestroy then turns that code into a listener
 * result. Until the script reports, the fields hold the cancelled code and the localized cancel
 * message, so any close before then is reported as a cancellation. The page is locked to portrait
 * while shown, and the configured orientation is restored on destroy.
 */
package cn.m4399.operate.main.bindphone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int REQUEST_CODE_BIND = 201;
    private static final int RESULT_BOUND = 2;
    private static final int RESULT_CANCELLED = -2;
    private int resultCode = RESULT_CANCELLED;
    private String resultMessage = ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public boolean isInterceptingBack() {
        // Back closes the page, which reports it as cancelled.
        finishActivity();
        return true;
    }

    @Override
    public void onDestroy() {
        OpeResultListener resultListener = AppConfigs.getInstance().getResultListener();
        // 取消返回 1，绑定成功返回 0，其余结果码原样返回
        if (resultListener == null) {
            Logger.warn("bind phone page closed with no listener");
        } else if (RESULT_CANCELLED == resultCode) {
            resultListener.onResult(1, resultMessage);
        } else if (RESULT_BOUND == resultCode) {
            resultListener.onResult(0, resultMessage);
        } else {
            resultListener.onResult(resultCode, resultMessage);
        }

        // Puts back the orientation from the operate config, which undoes the portrait lock set in
        // onViewCreated.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        super.onDestroy();
    }

    @JavascriptInterface@Keep
    public void onResult(int code, String message) {
        // WebView calls JavascriptInterface methods on its own background thread, not the UI
        // thread. These fields are only read later, in onDestroy. For example, code 2 becomes
        // listener code 0, -2 becomes 1, and 5 is passed on as 5.
        resultCode = code;
        resultMessage = message;
        finishActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bridge is added before super.onViewCreated runs, so it is already in place for
        // whatever the base class does with the web view.
        webView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(Configuration.ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }
}
