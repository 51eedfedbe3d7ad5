package cn.m4399.operate.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import cn.m4399.operate.LegacyCleaner;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.comment.CommentProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's state: the init config from the server, the current user, the device, the current
 * activity and the time machine. Observers hear the {@link UserModel} on every login, switch and
 * logout.
 */
public class AppConfigs extends Observable {

    /**
     * This is sent as sdk_version with the init request.
     */
    public static final String SDK_VERSION = "3.0.0";
    private static final String SDK_BUILD = "300";
    private static final String INIT_URL = "https://m.api.example/openapiv2/sdk-init.html";
    private static final String USER_URL = "https://m.api.example/openapiv2/user-info.html";
    /**
     * Made at class load. The config, settings and user start blank until load() fills them.
     */
    private static final AppConfigs INSTANCE = new AppConfigs();

    /** The comment prompt. */
    public final CommentProvider commentProvider = new CommentProvider();
    private final Options options = new Options();
    private final TimeMachine timeMachine = new TimeMachine(60);
    private final ActivityTracker tracker = new ActivityTracker();
    private final SystemUi systemUi = new SystemUi();
    private final FloatingTips floatingTips = new FloatingTips();
    private final Coupons coupons = new Coupons();
    /**
     * The config and settings are never null before load() finishes, since they start as defaults.
     */
    private ServerConfig serverConfig = new ServerConfig();
    private SdkSettings settings = new SdkSettings(serverConfig.service);
    private UserModel user = new UserModel();
    /**
     * The reference is weak, so currentActivity() can return null once that activity is collected.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * This runs once at most. A later onNextResume() replaces a task that has not yet run.
     */
    private Runnable onNextResume;
    private OpeResultListener resultListener;
    private boolean inited;
    private String udid;

    public static AppConfigs get() {
        return INSTANCE;
    }

    public static AppConfigs getInstance() {
        return INSTANCE;
    }

    public static AppConfigs instance() {
        return INSTANCE;
    }

    /** The SDK's version. */
    public static String version() {
        return SDK_VERSION;
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Apply the SDK's page configuration for the game's config.
     */
    public static void applyPages(Context context, OperateConfig config) {
        // A null config still gives a usable builder here: the game key is passed as
        // null and compatNotch falls back to false.
        AppConfig.apply(new AppConfig.PageLaunchBuilder(context)
                .gameKey(config == null ? null : config.getGameKey())
                .sdkVersion(SDK_VERSION)
                .sdkName(ResourceHelper.getString(ResourceHelper.stringId(
                        "m4399_ope_init_prompt_sdk_name")))
                .sdkBuild(sdkBuild())
                .buildType("release")
                .module("operate")
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .enterAnim(ResourceHelper.animId("m4399_ope_support_slide_in_right"))
                .exitAnim(ResourceHelper.animId("m4399_ope_support_slide_out_left"))
                .popEnterAnim(ResourceHelper.animId("m4399_ope_support_slide_in_left"))
                .popExitAnim(ResourceHelper.animId("m4399_ope_support_slide_out_right"))
                .animStyle(ResourceHelper.styleId("m4399.Anim.Slide"))
                .compatNotch(config != null && config.compatNotch())
                .enabled(true));
    }

    /** The SDK's build number. */
    public static String sdkBuild() {
        return SDK_BUILD;
    }

    /**
     * Fetch the game's config for {@code gameKey}, restore the stored user and follow the
     * activities of the app; the callback hears whether the config came.
     */
    public void load(Activity activity, String gameKey, final ResultCallback<ServerConfig> callback) {
        // This is cleared first, so isInited() stays false while a new config is loading.
        inited = false;
        current = new WeakReference<>(activity);
        // Unregistering first keeps a second load() from registering the tracker twice, which
        // would deliver every lifecycle event twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(tracker);
        activity.getApplication().registerActivityLifecycleCallbacks(tracker);
        // The stored user is restored before the request, so it is there even if the config fails.
        user = UserStore.load(activity);
        HttpClient.request().url(INIT_URL).param("game_key", gameKey).param("device", device())
                .param("sdk_version", SDK_VERSION)
                .execute(ServerConfig.class, new ResultCallback<ServerConfig>() {
                    @Override
                    public void onResult(AlResult<ServerConfig> result) {
                        // On failure the earlier config, settings and ids stay. Either way the
                        // callback hears the result.
                        if (result.success()) {
                            serverConfig = result.data();
                            settings = new SdkSettings(serverConfig.service);
                            // The ids are copied into options, so options() reflects them only
                            // after a successful load.
                            options.gameInfo.gameId = serverConfig.gameId;
                            options.clientInfo.clientId = serverConfig.clientId;
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Mark the SDK inited and start the time machine.
     */
    public void setInited() {
        // The flag is set before the time machine starts. Only the next load() clears it.
        inited = true;
        timeMachine.startImmediately();
    }

    public boolean isInited() {
        return inited;
    }

    public boolean isInitialized() {
        return isInited();
    }

    /**
     * Whether the purchase check passed; the SDK is inited only after it.
     */
    public boolean isChecked() {
        // This is the same flag as isInited(): true from setInited() until the next load().
        return isInited();
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * The current user; a blank one when nobody is logged in.
     */
    public UserModel currentUser() {
        return user;
    }

    public UserModel userModel() {
        return currentUser();
    }

    public UserModel user() {
        return currentUser();
    }

    public UserModel getUser() {
        return currentUser();
    }

    public UserModel getUserModel() {
        return currentUser();
    }

    public UserModel getAccount() {
        return currentUser();
    }

    /**
     * Make {@code user} the current user.
     */
    public void setCurrentUser(UserModel user) {
        // Observers are not told here. Call notifyUserChanged() for that.
        this.user = user;
    }

    /**
     * Fetch the current user again, with their real-name and phone state; the callback hears
     * the reloaded user, not yet applied, or the failure. The game server set for the user is
     * kept.
     */
    public void reloadUser(final ResultCallback<UserModel> callback) {
        // The server is taken from the user at the time of the call, even if the current user
        // changes before the answer.
        final String server = user.server;
        HttpClient.request().url(USER_URL).param("state", user.state)
                .execute(UserModel.class, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        if (result.success()) {
                            // The reloaded user is not made current. The caller decides whether to
                            // pass it to setCurrentUser().
                            result.data().setServer(server);
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The callback that waits for the real-name page's outcome; nothing waits for it in this
     * version, so null.
     */
    public ResultCallback<Void> resultCallback() {
        return null;
    }

    /**
     * The listener of the bind-phone page that is open, or null.
     */
    public OpeResultListener getResultListener() {
        return resultListener;
    }

    /**
     * Keep the listener of the bind-phone page being opened.
     */
    public void setResultListener(OpeResultListener listener) {
        resultListener = listener;
    }

    /**
     * The instance that applies logins.
     */
    public AccountManager accountManager() {
        return AccountManager.get();
    }

    /**
     * Tell the observers that the user changed.
     */
    public void notifyUserChanged() {
        // Observable notifies only after setChanged(). Without it, notifyObservers() does nothing.
        setChanged();
        // Observers get the current user as the update argument.
        notifyObservers(user);
    }

    /** The init config. */
    public ServerConfig config() {
        return serverConfig;
    }

    public ServerConfig serverConfig() {
        return config();
    }

    public ServerConfig getGameConfig() {
        return config();
    }

    /** The SDK's settings from the init config. */
    public SdkSettings getSettings() {
        return settings;
    }

    /** The game's and the client's ids. */
    public Options options() {
        return options;
    }

    public Options getGameInfo() {
        return options();
    }

    /**
     * This install's id, made once and kept.
     */
    public String udid() {
        // The id is read from preferences once and then held in memory.
        if (udid == null) {
            // The application context must be set before the first call.
            SharedPreferences prefs = context().getSharedPreferences("m4399_ope_device", Context.MODE_PRIVATE);
            udid = prefs.getString("udid", null);
            if (udid == null) {
                // A new id is written with apply(), so later launches read the same one.
                udid = UUID.randomUUID().toString();
                prefs.edit().putString("udid", udid).apply();
            }
        }
        return udid;
    }

    /**
     * The device string the servers get: model, system version and this install's id.
     */
    public String deviceInfo() {
        // The three fields are separated by "|". For example, model "M1" on release "13" gives
        // "M1|13|" followed by the id.
        return Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + udid();
    }

    public String deviceId() {
        return deviceInfo();
    }

    public String getDeviceId() {
        return deviceInfo();
    }

    public String device() {
        return deviceInfo();
    }

    /**
     * Run {@code task} once the next activity comes to the front.
     */
    public void onNextResume(Runnable task) {
        // Only one task is held. A new one replaces one that is still waiting.
        onNextResume = task;
    }

    /** The activity in front, or the one init ran in. */
    public Activity currentActivity() {
        return current.get();
    }

    public Activity getCurrent() {
        return currentActivity();
    }

    /** The application context. */
    public Context context() {
        return AppConfig.appContext();
    }

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void registerObserver(Observer observer) {
        addObserver(observer);
    }

    public void subscribe(Observer observer) {
        addObserver(observer);
    }

    public void unregister(Observer observer) {
        deleteObserver(observer);
    }

    public void unsubscribe(Observer observer) {
        deleteObserver(observer);
    }

    /** The system bars of the activity in front. */
    public SystemUi systemUi() {
        return systemUi;
    }

    /** The tips floating over the game. */
    public FloatingTips floatingTips() {
        return floatingTips;
    }

    /** The player's coupons as the user center shows them. */
    public Coupons coupons() {
        return coupons;
    }

    /**
     * The system bars of the activity in front: hidden while the game is immersive.
     */
    public class SystemUi {
        /**
         * Hide the bars (true), or give them back (false).
         */
        public void setImmersive(boolean immersive) {
            if (immersive) {
                LegacyCleaner.hideSystemUi(currentActivity());
            } else {
                LegacyCleaner.clean(currentActivity());
            }
        }

        /**
         * The player is using a page: give the bars back until the next setImmersive(true).
         */
        public void pauseImmersive() {
            setImmersive(false);
        }
    }

    /**
     * The tips floating over the game. This build has no floating ball to show them, so there is
     * nothing to hide or show again.
     */
    public static class FloatingTips {
        /** Hide the tips while a page is in use. */
        public void dismiss() {
        }

        /** Show the tips again. */
        public void resume() {
        }
    }

    /**
     * The coupons the player has seen rendered, as "uid-couponId".
     */
    public static class Coupons {
        /**
         * A LinkedHashSet keeps the order of rendering and holds no duplicates. Callers get the
         * live set itself.
         */
        private final Set<String> rendered = new LinkedHashSet<>();

        /** The coupons rendered so far, as "uid-couponId". */
        public Set<String> renderStatus() {
            return rendered;
        }
    }

    /**
     * The game's and the client's ids, under both names callers use.
     */
    public static class Options {
        public final GameInfo gameInfo = new GameInfo();
        public final ClientInfo clientInfo = new ClientInfo();
        /**
         * Both names point to one object, so a clientId set through either is seen through the
         * other.
         */
        public final ClientInfo client = clientInfo;
    }

    /** The game. */
    public static class GameInfo {
        /**
         * This stays empty until a load() succeeds.
         */
        public String gameId = "";
    }

    /** The SDK's client of the game. */
    public static class ClientInfo {
        public String clientId = "";
    }

    /**
     * load() registers this on the application, so it hears every activity of the app.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Each resumed activity becomes the current one, so after load() current follows the
            // activity in front.
            current = new WeakReference<>(activity);
            Runnable task = onNextResume;
            // The task is cleared before it runs, so a task that calls onNextResume() again is
            // kept for the next resume, not wiped.
            onNextResume = null;
            if (task != null) {
                task.run();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
