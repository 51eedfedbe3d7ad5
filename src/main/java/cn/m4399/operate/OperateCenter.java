package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Logger;

import java.util.Map;

/**
 * The entry of Operate SDK.<br>
 * <Br>
 * <Usage detail> <br>
 * 1. {@link #init(Activity, OnInitGlobalListener)}<br>
 * 2. {@link #login(Activity, OnLoginFinishedListener)}:login successfully can get the user entity.<br>
 * 3. {@link #recharge(Activity, Order, OnRechargeFinishedListener)}<br>
 * 4. {@link #logout()}
 */
public class OperateCenter {
    /**
     * Stays null until setConfig is called; init and setServer read it from here.
     */
    private OperateConfig config;
    private static OperateCenter mInstance;
    private OnInitGlobalListener initListener;

    private OperateCenter() {
    }

    /**
     * Lazy singleton; creation is locked on the class so two threads cannot build two centers.
     */
    public static OperateCenter getInstance() {
        synchronized (OperateCenter.class) {
            if (mInstance == null)
                mInstance = new OperateCenter();
            return mInstance;
        }
    }

    /**
     * The current is used to get the operate SDK version
     *
     * @return SDK版本号
     */
    public static String getVersion() {
        return AppConfigs.version();
    }

    /**
     * Check the user has bound the phone
     *
     * @param listener
     */
    public void checkBindPhoneState(OpeResultListener listener) {
        OperateDispatcher.checkBindPhoneState(listener);
    }

    /**
     * Show the bind phone page for the user.
     *
     * @param listener
     */
    public void bindPhone(Activity activity, OpeResultListener listener) {
        OperateDispatcher.bindPhone(activity, listener);
    }

    public void comment(Activity act) {
        OperateDispatcher.comment(act);
    }

    /**
     * Check for upgrade now.
     *
     * Use this method after initiated Operate SDK.
     *
     * @param activity The activity in which the updating dialog showing over.
     * @param listener The getting upgrading info callback.
     * @see #init(Activity, OnInitGlobalListener)
     */
    public void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> listener) {
        OperateDispatcher.doCheck(activity, listener);
    }

    /**
     * Download the update package now.
     *
     * @param info     The entity of the upgrading info.
     * @param listener To get the download progress and the result.
     */
    public void doDownload(UpgradeInfo info, UpgradeProgress<Void> listener) {
        OperateDispatcher.doDownload(info, listener);
    }

    /**
     * Install the downloaded package.
     *
     * @param info
     * @param listener
     */
    public void doInstall(UpgradeInfo info, UpgradeProgress<Void> listener) {
        OperateDispatcher.doInstall(info, listener);
    }

    public OperateConfig getConfig() {
        return config;
    }

    public User getCurrentAccount() {
        return OperateDispatcher.getCurrentAccount();
    }

    /**
     * 获取初始化回调监听器
     *
     * @return 初始化回调监听器
     */
    public final OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    /**
     * The method init for operate SDK with the config set by {@link #setConfig(OperateConfig)}.
     *
     * @param act      Activity
     * @param listener Listen for initiation results and account changes
     */
    public void init(Activity act, OnInitGlobalListener listener) {
        this.initListener = listener;
        // The config must be set before this call, because init reads it through getConfig() at
        // this point.
        OperateDispatcher.init(act, getConfig(), listener);
    }

    public boolean isLogin() {
        return OperateDispatcher.isLogin();
    }

    /**
     * The method login the accounts.
     *
     * @param act      Should be a {@link Activity}
     * @param listener Get login result
     */
    public void login(Activity act, final OnLoginFinishedListener listener) {
        OperateDispatcher.login(act, listener);
    }

    public void logout() {
        OperateDispatcher.logout();
    }

    /**
     * See {@link #recharge(Activity, Order, OnRechargeFinishedListener)}
     *
     * @see #recharge(Activity, Order, OnRechargeFinishedListener)
     */
    public void recharge(final Activity act, int money, String orderMark, String commodity,
                         final OnRechargeFinishedListener listener) {
        // A convenience overload that builds an Order and takes the same path as the Order
        // overload. Order reads supportExcess from the current config.
        Order order = new Order(money, orderMark).commodity(commodity);
        recharge(act, order, listener);
    }

    /**
     * The method for charge billing,Use the way ①
     *
     * @param act      The {@link Activity}
     * @param order    The order data, that you should construct the data of the payment.
     * @param listener Payment result listener, callback after payment ends
     * @see #recharge(Activity, int, String, String, OnRechargeFinishedListener)
     */
    public void recharge(final Activity act, Order order, final OnRechargeFinishedListener listener) {
        // Goes to RechargeManager directly, unlike the map-based overload, which goes through
        // OperateDispatcher.
        RechargeManager.instance().recharge(act, order, listener);
    }

    /**
     * The method for charge billing,Use the way ②
     *
     * @param act      The {@link Activity}
     * @param params   The credentials need for payment
     * @param listener Payment result listener, callback after payment ends
     * @see #recharge(Activity, Order, OnRechargeFinishedListener)
     */
    public void recharge(Activity act, Map<String, String> params,
                         final OnRechargeFinishedListener listener) {
        OperateDispatcher.recharge(act, params, listener);
    }

    /**
     * Report player information.
     *
     * @param act To counterpart a {@link Activity} .
     * @param info the detail content
     */
    public void reportViolation(Activity act, Map<String, String> info) {
        OperateDispatcher.reportViolation(act, info);
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /**
     * Set the game server; only works after the SDK is initialized.
     *
     * @param env The server
     */
    public void setServer(String env) {
        // Both checks are needed: the config can be set in the app while the SDK state is gone,
        // for example after the SDK process was killed.
        if ((OperateCenter.getInstance().getConfig() == null) || !AppConfigs.instance().isInited()) {
            Logger.warn("not init or sdk process is killed,method:setServer()");
        } else {
            AccountManager.setServer(env);
        }
    }

    /**
     * whether excess recharge, system default is false
     */
    @Deprecated
    public void setSupportExcess(boolean support) {
        // Throws NullPointerException if called before setConfig. It only changes orders built
        // after this call, because Order copies the flag when it is built.
        this.config.supportExcess = support;
    }

    public void share(Activity act) {
        OperateDispatcher.share(act);
    }

    public void shouldQuitGame(Activity act, final OnQuitGameListener listener) {
        OperateDispatcher.shouldQuitGame(act, listener);
    }

    public void showActivityDetail(Activity act, final int type, final String activityId) {
        OperateDispatcher.showActivityDetail(act, type, activityId);
    }

    /**
     * Coupon
     *
     * @param act
     */
    public void showCoupon(Activity act) {
        OperateDispatcher.showCoupon(act);
    }

    /**
     * Commentary
     *
     * @param act
     */
    public void showGameCommentArea(Activity act) {
        OperateDispatcher.showGameCommentArea(act);
    }

    /**
     * Game details
     *
     * @param act
     */
    public void showGameDetail(Activity act) {
        OperateDispatcher.showGameDetail(act);
    }

    /**
     * Game forum
     *
     * @param act
     */
    public void showGameForum(Activity act) {
        OperateDispatcher.showGameForum(act);
    }

    /**
     * New game post detail page
     */
    public void showGameForumDetail(Activity act, int threadId) {
        OperateDispatcher.showGameForumDetail(act, threadId);
    }

    /**
     * Game gift
     *
     * @param act
     */
    public void showGift(Activity act) {
        OperateDispatcher.showGift(act);
    }

    public void startGameBox(Activity act) {
        OperateDispatcher.startGameBox(act);
    }

    public void switchAccount(Activity act, OnLoginFinishedListener listener) {
        OperateDispatcher.switchAccount(act, listener);
    }

    /** Callback of login result */
    public interface OnLoginFinishedListener {
        /**
         * When login finished.
         *
         * @param ok    true means login SUCCESS; otherwise, false.
         * @param error The error code of the login.
         * @param user  The entity of user profile.
         */
        void onLoginFinished(boolean ok, int error, User user);
    }

    /** Listener for initialization and switching account */
    public interface OnInitGlobalListener {
        /**
         * When the sdk is initialized, this method will be called, if {@code ok} is True means
         * the sdk is initialized successfully, otherwise not.
         *
         * @param ok   Whether SDK is successfully initialized
         * @param user The user instance with login info
         */
        void onInitFinished(boolean ok, User user);


        /**
         * When a new user logs in, callback the method
         *
         * @param ok   Login result
         * @param user Info of the new user
         */
        void onSwitchUserAccountFinished(boolean ok, User user);


        /**
         * When the user logout, callback the method
         *
         * @param ok Successful to logout bo boolean
         */
        void onUserAccountLogout(boolean ok);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean ok, int errCode, String msg);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean ok);
    }
}
