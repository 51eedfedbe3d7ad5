package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Shows the slider verification a sign-in asks for.
 */
public class VerifyLauncher {

    public void verify(Activity activity, VerifyModel model, String title, ResultCallback<RetValue> callback) {
        callback.onResult(new AlResult<RetValue>(AlResult.FAILED, false, "verification: issue 8"));
    }
}
