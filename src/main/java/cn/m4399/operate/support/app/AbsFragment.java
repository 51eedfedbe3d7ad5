/*
 * Base for support-library fragments that can also be shown as dialogs. onCreateView first checks
 * isReady, then inflates the subclass layout into rootView and calls initViews. The view helpers
 * all look up views in that rootView. Titles come from the arguments under KEY_FRAGMENT_TITLE, and
 * navigation goes through the host activity. Subclasses supply getLayoutId and initViews.
 */
package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;

public abstract class AbsFragment extends DialogFragment {

    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * Creates the fragment through FragmentFactory and attaches args. When the factory yields
     * null, no arguments are set and null is returned.
     */
    public static AbsFragment create(Class<? extends AbsFragment> fragmentClass, Bundle args) {
        AbsFragment fragment = FragmentFactory.newInstance(fragmentClass);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Assigned only in onCreateView, after isReady passes. Every view helper below dereferences
     * it, so none of them may run before onCreateView or after a failed isReady.
     */
    protected View rootView;

    protected abstract int getLayoutId();

    /**
     * Forwards to the host activity only while Activities.isAlive reports it usable, so calls made
     * during teardown are ignored.
     */
    public void setOrientation(int screenOrientation) {
        FragmentActivity activity = getActivity();
        if (Activities.isAlive(activity)) {
            activity.setRequestedOrientation(screenOrientation);
        }
    }

    protected final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    protected final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected final void setTextRes(int labelId, int textId) {
        TextView labelView = (TextView) rootView.findViewById(labelId);
        if (labelView != null) {
            labelView.setText(textId);
        }
    }

    protected final void setClickListener(int labelId, View.OnClickListener listener) {
        View label = rootView.findViewById(labelId);
        if (label != null) {
            label.setClickable(true);
            label.setFocusable(true);
            label.setOnClickListener(listener);
        }
    }

    protected final void setText(int labelId, CharSequence text) {
        TextView labelView = (TextView) rootView.findViewById(labelId);
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    /**
     * INVISIBLE keeps the hidden view's layout space. setVisible uses GONE instead, which lets
     * siblings collapse into that space.
     */
    protected final void setInvisible(int labelId, boolean visible) {
        View label = findView(labelId);
        if (label != null) {
            label.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected final void setVisible(int labelId, boolean visible) {
        View label = findView(labelId);
        if (label != null) {
            label.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The host must be an AbsActivity because the cast is unchecked. A null activity or fragment
     * is only logged.
     */
    protected final void replaceFragment(Fragment fragment, boolean backable) {
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity != null && fragment != null) {
            activity.replaceFragment(fragment, backable);
        } else {
            Logger.log("WARNING: Activity or fragment is null? ");
        }
    }

    /**
     * Tries a string resource id first, then a plain string, then getDefaultTitle. Both lookups
     * share KEY_FRAGMENT_TITLE. If a string was stored, getInt finds no int and yields 0, so the
     * plain string is used. If an int was stored, getString yields "", so the default title is
     * used only when that id is 0.
     */
    protected final String getTitle() {
        Bundle args = getArguments();
        if (args != null) {
            int titleRes = args.getInt(KEY_FRAGMENT_TITLE, 0);
            if (titleRes != 0) {
                return getString(titleRes);
            }

            String plain = args.getString(KEY_FRAGMENT_TITLE, "");
            if (!TextUtils.isEmpty(plain)) {
                return plain;
            }
        }
        return getDefaultTitle();
    }

    protected String getDefaultTitle() {
        return "";
    }

    /**
     * Hook checked at the start of onCreateView. Returning false skips inflation, shows the
     * broken-state toast and finishes the activity.
     */
    protected boolean isReady() {
        return true;
    }

    protected abstract void initViews();

    protected void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public boolean isInterceptingBack() {
        return false;
    }

    /**
     * Wraps rootView in a NavBar that shows getTitle. Back is routed through goBack, so subclasses
     * that override goBack also change this button.
     */
    protected final void setupNavBar() {
        NavBar navBar = new NavBar(rootView);
        navBar.setTitle(getTitle()).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    public void afterSetup() {
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!isReady()) {
            Toast.makeText(getActivity(),
                    ResourceHelper.getString(ResourceHelper.string("m4399_error_broken_state")),
                    Toast.LENGTH_SHORT).show();
            finishActivity();
            // On this failure path the view comes from super and rootView stays unset.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Inflating with a null parent drops the layout root's LayoutParams, which is why the
        // InflateParams lint warning is suppressed.
        rootView = inflater.inflate(getLayoutId(), null, false);
        // A clickable root consumes touches, so taps on empty areas don't reach the views of a
        // fragment stacked beneath.
        rootView.setClickable(true);
        // initViews runs only after rootView is assigned, so subclasses can use findView and the
        // setters inside it.
        initViews();
        return rootView;
    }
}
