/*
 * Shows the payment status page, with its layout id and view binding taken from a status presenter
 * that a factory supplies. isReady must fetch the presenter before getLayoutId and initViews read
 * it. Showing the page reports to the recharge manager, and Back closes the whole activity.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment {
    PayStatusPresenter presenter;

    @Override
    protected int getLayoutId() {
        return presenter.layoutId;
    }

    /**
     * The presenter is obtained only when absent, because getLayoutId and initViews both
     * dereference it; a fragment that is shown again keeps its first presenter.
     */
    @Override
    protected boolean isReady() {
        if (null == presenter) {
            presenter = PayStatusPresenterFactory.obtain();
        }

        return super.isReady();
    }

    @Override
    protected void initViews() {
        presenter.bind((AbsActivity) getActivity(), rootView);
    }

    @Override
    public void afterSetup() {
        RechargeManager.getInstance().onStatusShown();
    }

    @Override
    public boolean isInterceptingBack() {
        finishActivity();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    Bundle savedInstanceState) {
        // Reuse the root view if it was already created.
        return null == rootView ? super.onCreateView(inflater, container,
                savedInstanceState) : rootView;
    }
}
