package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ToastUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Abstract Activity that hosts an entry fragment and adds shared data
 * initializing and behaviors into the basic Activity.
 */
public abstract class AbsActivity extends FragmentActivity {

    /**
     * Intent extra key for the theme resource. 0 leaves the default theme unchanged.
     */
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    // activity layout
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    // entry fragment class name
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    /**
     * Intent extra key for the bundle handed to the entry fragment as its arguments.
     */
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
    private int themeRes;
    private int layoutRes;
    private String entryFragmentName;
    private Bundle passthroughArgs;

    /**
     * Create a builder to build an instance of this activity with the provided caller.
     *
     * @param caller        The current activity will start the generated activity.
     * @param activityClass The activity class to use to create instance of this activity.
     * @return The builder.
     */
    public static ActivityBuilder builder(Activity caller,
                                          Class<? extends AbsActivity> activityClass) {
        return new ActivityBuilder(caller, activityClass);
    }

    /**
     * Parse data in intent.
     *
     * @return Whether the intent is available.
     */
    private boolean parseIntent() {
        // Without an app context, no resources can be resolved, so the launch is treated as
        // broken.
        if (AppConfig.appContext() == null) {
            return false;
        }

        Intent input = getIntent();
        if (input == null) {
            return false;
        }

        layoutRes = input.getIntExtra(KEY_ACTIVITY_LAYOUT,
                ResourceHelper.layoutId("m4399_ope_support_activity"));
        themeRes = input.getIntExtra(KEY_ACTIVITY_THEME, AppConfig.defaultTheme());

        entryFragmentName = input.getStringExtra(KEY_ENTRY_FRAGMENT);
        passthroughArgs = input.getBundleExtra(KEY_PASSTHROUGH_ARGS);

        // An entry fragment class name is required. The layout and theme have defaults.
        return !TextUtils.isEmpty(entryFragmentName);
    }

    /**
     * Add a fragment to the top of the backstack.
     *
     * @param addedFragment Fragment to add.
     */
    public final void addFragment(Fragment addedFragment) {
        AppConfig.PageLaunchBuilder config = AppConfig.launchConfig();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(config.enterAnim, config.exitAnim, config.popEnterAnim, config.popExitAnim);
        // The back stack entry is named after the fragment class, so adding the same class twice
        // gives duplicate names.
        trans.addToBackStack(addedFragment.getClass().getName());
        // The activity layout must contain a fragment container view.
        trans.add(ResourceHelper.viewId("m4399_fragment_container"), addedFragment).commit();
    }

    /**
     * Replace the top of the backstack with the fragment.
     *
     * @param addedFragment Fragment to replace.
     * @param backable      Add the current fragment to backstack or not.
     */
    public final void replaceFragment(Fragment addedFragment, boolean backable) {
        AppConfig.PageLaunchBuilder config = AppConfig.launchConfig();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(config.enterAnim, config.exitAnim, config.popEnterAnim, config.popExitAnim);
        if (backable) {
            trans.addToBackStack(addedFragment.getClass().getName());
        }
        trans.replace(ResourceHelper.viewId("m4399_fragment_container"), addedFragment).commit();
    }

    /**
     * Calls super.finish() directly, which skips the exit animation and the fragment callback done
     * in finish().
     */
    protected void finishWithError() {
        if (AppConfig.appContext() != null) {
            ToastUtil.show(ResourceHelper.findString("m4399_error_broken_state"));
        }

        super.finish();
    }

    @Override
    public void finish() {
        super.finish();

        AppConfig.PageLaunchBuilder config = AppConfig.launchConfig();

        /*
         * Set the animation of exit page
         */
        if (config != null) {
            overridePendingTransition(config.popEnterAnim, config.popExitAnim);
        }

        // It notifies the visible AbsFragment, or the only fragment present, and stops at the
        // first match.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsFragment
                    && (fragment.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) fragment).afterSetup();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any visible AbsFragment that intercepts back stops the default back handling.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbsFragment && fragment.isVisible()
                    && ((AbsFragment) fragment).isInterceptingBack()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!parseIntent()) {
            finishWithError();
            return;
        }
        Logger.debug("%s, %s", entryFragmentName, String.valueOf(passthroughArgs));

        Fragment entryFragment = FragmentFactory.create(entryFragmentName, Fragment.class);
        if (entryFragment == null) {
            finishWithError();
            return;
        }

        /*
         * Inject fragment arguments
         */
        entryFragment.setArguments(passthroughArgs);

        // The theme is set before setContentView so that it applies to the inflated layout.
        if (themeRes != 0) {
            this.setTheme(themeRes);
        }

        if (AppConfig.launchConfig().adjustWindow) {
            ActivityUtils.adjustActivity(this);
        }

        setContentView(layoutRes);

        // Put the entry fragment into the fragment container, unless the fragments are restored
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(ResourceHelper.viewId("m4399_fragment_container"),
                            entryFragment).commit();
        }

    }

    /**
     * Activity builder to build an activity with special configs.
     */
    public static final class ActivityBuilder {
        private final Activity activity;
        private final Intent intent;
        private Bundle args;

        ActivityBuilder(Activity activity,
                        Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.args = new Bundle();
            this.intent = new Intent(activity, activityClass);
        }

        /**
         * Set the activity layout.
         *
         * @param layout The activity layout.
         * @return The builder.
         */
        public ActivityBuilder setLayout(int layout) {
            this.intent.putExtra(KEY_ACTIVITY_LAYOUT, layout);
            return this;
        }

        /**
         * Set the activity theme.
         *
         * @param theme The activity theme.
         * @return The builder.
         */
        public ActivityBuilder setTheme(int theme) {
            this.intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        /**
         * Set the arguments bundle passed to the entry fragment.
         *
         * @param args The arguments bundle.
         * @return The builder.
         */
        public ActivityBuilder setArguments(Bundle args) {
            this.args = args;
            return this;
        }

        /**
         * Set the entry fragment to launch by the activity.
         *
         * @param entryFragment The entry fragment.
         * @return The builder.
         */
        public ActivityBuilder setEntryFragment(Class<? extends AbsFragment> entryFragment) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, entryFragment.getName());
            return this;
        }

        /**
         * Put a serializable value into the bundle with a specified key.
         *
         * @param key   The key name.
         * @param value The serializable value.
         * @return The builder.
         */
        public ActivityBuilder setSerializable(String key, Serializable value) {
            args.putSerializable(key, value);
            return this;
        }

        /**
         * Put a boolean value into the bundle with a specified key.
         *
         * @param key   The key name.
         * @param value The boolean value.
         * @return The builder.
         */
        public ActivityBuilder setBoolean(String key, Boolean value) {
            // Auto-unboxing throws a NullPointerException if value is null. The same applies to
            // setInt.
            args.putBoolean(key, value);
            return this;
        }

        /**
         * Put a integer value into the bundle with a specified key.
         *
         * @param key   The key name.
         * @param value The integer value.
         * @return The builder.
         */
        public ActivityBuilder setInt(String key, Integer value) {
            args.putInt(key, value);
            return this;
        }

        /**
         * Put a string value into the bundle with a specified key.
         *
         * @param key   The key name.
         * @param value The string value.
         * @return The builder.
         */
        public ActivityBuilder setString(String key, String value) {
            args.putString(key, value);
            return this;
        }

        /**
         * Start the activity if the caller is valid.
         */
        public void start() {
            if (!Activities.isValid(activity)) {
                return;
            }
            // Args are put at start time, so setArguments or the setX calls made after start have
            // no effect.
            intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
            ToastUtil.startActivity(activity, intent);
        }
    }
}
