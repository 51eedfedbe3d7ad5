package cn.m4399.operate.component;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Base of the SDK's pages in its host activity. A page overrides AbsFragment's hooks:
 * {@link #isReady()}, {@link #getLayoutId()} and {@link #initViews()}, and uses its helpers
 * (replaceFragment, setVisible, setClickListener, finishActivity) plus {@link #finish()} and
 * {@link #provider()}.
 */
public abstract class OperateFragment extends AbsFragment {

    /**
     * The SDK state this page depends on.
     */
    protected AppConfigs provider() {
        // Read at each call, not cached on the page.
        return AppConfigs.get();
    }

    /**
     * Close the page by finishing its host activity.
     */
    public void finish() {
        // Finishing the host activity closes every page it hosts, not only this one.
        finishActivity();
    }
}
