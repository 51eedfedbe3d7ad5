/*
 * Hosts the recharge screens in the configured orientation and tells RechargeManager the recharge
 * has finished when the activity ends. release runs from both finish and onDestroy. The released
 * flag means finishRecharge is called at most once for each activity instance, whichever path
 * comes first.
 */
package cn.m4399.operate.recharge;

import android.annotation.SuppressLint;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {
    private boolean released;

    private void release() {
        if (!released) {
            RechargeManager.getInstance().finishRecharge();
            released = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
        release();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }
}
