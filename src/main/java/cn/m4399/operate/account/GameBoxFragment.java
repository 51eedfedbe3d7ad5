/*
 * A UI-less fragment that starts the OAuth launch when it is first created, then hands activity
 * results back to the same launcher. If no config is present or provider() reports it is not
 * initialized, it reapplies the pages from the config, shows a broken-state toast, delivers a
 * failed result with code 5 to LoginResultHub and finishes the activity. onCreateView returns
 * null, so nothing is drawn.
 */
package cn.m4399.operate.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ToastUtil;

public class GameBoxFragment extends OperateFragment {

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    /**
     * Created together with the fragment, so the result forwarded in onActivityResult reaches the
     * same instance that started OAuth.
     */
    private final OauthLauncher oauthLauncher = new OauthLauncher();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig config = OperateCenter.getInstance().getConfig();

        try {
            if (config != null && provider().isInitialized()) {
                Bundle args = getArguments();
                // Launch only on first creation; after the fragment is recreated with saved state,
                // OAuth is not started again.
                if (args != null && savedInstanceState == null) {
                    // The action comes from the arguments and falls back to the gamecenter OAUTH
                    // action when absent.
                    oauthLauncher.startOauth(this,
                            args.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                                    "com.m4399.gamecenter.action.OAUTH"));
                } else if (args == null) {
                    Logger.info("GameBoxFragment onCreate getArguments is null");
                }
            } else {
                Context context = getContext();
                if (context != null) {
                    // Rebuild the SDK configuration before reporting the broken state
                    AppConfigs.applyPages(context, config);
                    ToastUtil.show(ResourceHelper.stringId("m4399_error_broken_state"));
                    // The waiting caller gets failure code 5 before the activity is finished.
                    LoginResultHub.get().deliver(
                            new AlResult<OauthModel>(5, false,
                                    ResourceHelper.stringId("m4399_error_broken_state")));
                    finishActivity();
                } else {
                    Logger.info("GameBoxFragment onCreate getContext is null");
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed, so a failure here leaves the fragment in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        oauthLauncher.onActivityResult(getActivity(), requestCode, resultCode, data);
    }
}
