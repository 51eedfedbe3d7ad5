/*
 * Keeps one process-wide page launch configuration in a static field. Callers fill a
 * PageLaunchBuilder fluently and then call apply. apply starts resource lookup with the builder's
 * context, derives the animation, window and user-agent fields, and stores the builder. Every
 * getter returns that same instance, so reads before apply see null. appContext handles that case;
 * defaultTheme needs apply to have run.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

/**
 * How the SDK's pages are launched and shown: themes, animations, window handling, storage and
 * the web user agent. Init applies one {@link PageLaunchBuilder}; every page reads it.
 */
public final class AppConfig {

    /**
     * Set only by apply, null until then, and replaced whole by any later apply.
     */
    private static PageLaunchBuilder current;

    private AppConfig() {
    }

    /**
     * Make {@code builder} the launch configuration, and its context the one that resources are
     * looked up in.
     */
    public static void apply(PageLaunchBuilder builder) {
        // Resource lookup is set up with the builder's context before the builder becomes current.
        ResourceHelper.init(builder.context);
        // These public fields are overwritten from animStyle and compatNotch here, so values
        // written to them directly before apply are lost.
        builder.windowAnimations = builder.animStyle;
        builder.dialogAnim = builder.animStyle;
        builder.adjustWindow = builder.compatNotch;
        // Example: module "m", version "2", key "k", build "7", type "debug" give "m/2 (k; 7;
        // debug)". An unset field shows as "null".
        builder.userAgentSuffix = builder.module + "/" + builder.sdkVersion + " (" + builder.gameKey
                + "; " + builder.sdkBuild + "; " + builder.buildType + ")";
        // Assigned last, after every derived field is filled in.
        current = builder;
    }

    /**
     * The applied configuration, or null before init.
     */
    public static PageLaunchBuilder launchConfig() {
        return current;
    }

    /**
     * Returns the same instance as launchConfig; the four accessors are interchangeable.
     */
    public static PageLaunchBuilder get() {
        return current;
    }

    public static PageLaunchBuilder instance() {
        return current;
    }

    public static PageLaunchBuilder getInstance() {
        return current;
    }

    /**
     * The application context, or null before init.
     */
    public static Context appContext() {
        return current == null ? null : current.context;
    }

    /**
     * The theme of the SDK's activities.
     */
    public static int defaultTheme() {
        // Needs apply to have run; while current is null this throws NullPointerException.
        return current.theme;
    }

    /**
     * The theme of pages shown as dialogs.
     */
    public static int dialogTheme() {
        return ResourceHelper.styleId("m4399.Theme.Dialog.Base");
    }

    public static LayoutInflater getLayoutInflater() {
        // Inflates against the application context rather than an activity's.
        return LayoutInflater.from(appContext());
    }

    public static View inflate(int layout) {
        // With a null parent, the layout root's own layout params are not applied.
        return getLayoutInflater().inflate(layout, null);
    }

    /**
     * The page launch configuration, filled fluently.
     */
    public static class PageLaunchBuilder {
        final Context context;
        String gameKey;
        String sdkVersion;
        String sdkName;
        String sdkBuild;
        String buildType;
        String module;
        int theme;
        int animStyle;
        boolean compatNotch;
        boolean enabled;
        public int enterAnim;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
        /** Apply full-screen and notch handling to the SDK's windows. */
        public boolean adjustWindow;
        public int dialogAnim;
        public int windowAnimations;
        public String userAgentSuffix;

        public PageLaunchBuilder(Context context) {
            // Keeps the application context when there is one, so the builder stored for the life
            // of the process does not hold an activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public PageLaunchBuilder gameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public PageLaunchBuilder sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public PageLaunchBuilder sdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public PageLaunchBuilder sdkBuild(String sdkBuild) {
            this.sdkBuild = sdkBuild;
            return this;
        }

        public PageLaunchBuilder buildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public PageLaunchBuilder module(String module) {
            this.module = module;
            return this;
        }

        public PageLaunchBuilder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public PageLaunchBuilder enterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public PageLaunchBuilder exitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public PageLaunchBuilder popEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public PageLaunchBuilder popExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public PageLaunchBuilder animStyle(int animStyle) {
            this.animStyle = animStyle;
            return this;
        }

        public PageLaunchBuilder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public PageLaunchBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * The folder the SDK keeps its files in (downloads, pictures).
         */
        public String storageDir() {
            // Prefers the app's external files folder. getExternalFilesDir returns null when
            // shared storage is unavailable, and then a folder under the internal files dir is
            // used. The fallback is only a path; this method does not create it.
            File dir = context.getExternalFilesDir("m4399");
            return (dir != null ? dir : new File(context.getFilesDir(), "m4399")).getAbsolutePath();
        }

        public String getStorageDir() {
            return storageDir();
        }
    }
}
