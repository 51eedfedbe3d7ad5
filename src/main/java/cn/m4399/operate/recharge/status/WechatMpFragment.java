/*
 * Shows the payment status page for a payment that is not settled yet, and checks the order again
 * whenever the fragment resumes while the shared pay result is pending. An inquiry writes its code
 * and message into the recharge manager's pay result, and a success is also recorded and
 * announced. The fragment then swaps to the plain status page unless the result is still pending.
 * The refreshing flag, set by showProgress and cleared by dismissProgress, stops a second inquiry
 * from starting while one runs.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.RechargeRecorder;
import cn.m4399.operate.recharge.inquire.PayInquiry;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

public class WechatMpFragment extends OperateFragment {
    PayStatusPresenter presenter;
    private boolean refreshing;
    private ProgressDialog progressDialog;

    /**
     * The code and message are copied into the shared pay result for every outcome. Only a success
     * saves the order's record data, notifies the manager's notifier and calls the pay listener,
     * which may be null.
     */
    private void handleResult(AlResult<Void> ret) {
        RechargeManager manager = RechargeManager.getInstance();
        RechargeOrder order = manager.getOrder();
        manager.getPayResult().setCode(ret.code()).setMessage(ret.message());
        if (ret.success()) {
            RechargeRecorder.save(manager.getOrder().getRecordData());
            manager.getNotifier().notifyPaid(order);

            if (null != manager.getPayListener()) {
                manager.getPayListener().onPaid(order);
            }
        }
    }

    private void refreshPayStatus() {
        if (!refreshing) {
            showProgress();

            // The order is read from the manager when the inquiry starts, so an order must already
            // be set there or getOrderId fails.
            RechargeOrder order = RechargeManager.getInstance().getOrder();
            new PayInquiry(3, order.getOrderId(), new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> ret) {
                    handleResult(ret);
                    dismissProgress();

                    // A pending result leaves this page in place; any other result swaps to the
                    // plain status page, but only while the activity is still alive.
                    if (Activities.isAlive(getActivity()) &&
                            ret.code() != AlResult.PROCESSING) {
                        replaceFragment(new PayStatusFragment(), false);
                    }
                }
            }).start();
        }
    }

    /**
     * The flag is cleared before dismissing, so a failing dismiss cannot block later refreshes; a
     * dismiss error is printed and ignored.
     */
    private void dismissProgress() {
        refreshing = false;

        try {
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return presenter.layoutId;
    }

    @Override
    protected boolean isReady() {
        // Unlike the plain status page, this fragment obtains a fresh presenter every time
        // readiness is checked.
        presenter = PayStatusPresenterFactory.obtain();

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

    /**
     * Builds a new dialog on every call and raises the flag that refreshPayStatus checks.
     */
    protected final void showProgress() {
        refreshing = true;
        progressDialog = ProgressDialog.create(getActivity(),
                ResourceHelper.getString("m4399_pay_status_refreshing"));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Inquire the payment result again when coming back while the payment is pending.
        if (RechargeManager.getInstance().getPayResult().status == AlResult.PROCESSING) {
            refreshPayStatus();
        }
    }

}
