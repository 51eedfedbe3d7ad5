package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.LegacyCleaner;

/**
 * Base of the pages shown full screen, the system bars hidden whenever the page is in front.
 * Its hooks are AbsFragment's ({@link #isReady()}, {@link #getLayoutId()}, {@link #initViews()}).
 */
public abstract class AbsFullScreenFragment extends OperateFragment {

    /**
     * Whether the page outlives its activity being recreated, so that work it runs goes on.
     */
    public boolean shouldKeepAlive() {
        return false;
    }

    /**
     * Close the page, through {@link #finish()}.
     */
    protected void close() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the choice holds before the first recreation. A retained page keeps
        // its instance and running work.
        setRetainInstance(shouldKeepAlive());
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, since coming back from another window can bring the bars
        // back.
        LegacyCleaner.hideSystemUi(getActivity());
    }
}
