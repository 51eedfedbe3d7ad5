package cn.m4399.operate.component;

import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Base of the SDK's pages in its host activity. A page overrides AbsFragment's hooks:
 * {@link #isReady()}, {@link #getLayoutId()} and {@link #initViews()}, and uses its helpers
 * (replaceFragment, setVisible, setClickListener, finishActivity) plus {@link #finish()} and
 * {@link #provider()}.
 */
public abstract class OperateFragment extends AbsFragment {

    /**
     * The SDK state a page depends on.
     */
    public interface Provider {
        /**
         * Whether the SDK has been initialised.
         */
        boolean isInitialized();
    }

    private static final Provider PROVIDER = new Provider() {
        @Override
        public boolean isInitialized() {
            // AppConfigs wiring: AppConfigs.get().isInited()
            return AppConfig.launchConfig() != null;
        }
    };

    /**
     * The SDK state this page depends on.
     */
    protected Provider provider() {
        return PROVIDER;
    }

    /**
     * Close the page by finishing its host activity.
     */
    public void finish() {
        finishActivity();
    }
}
