package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.onekey.wo.WoLoginProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * One-key login with the carrier of the SIM in the device: the carrier's screen gives an access
 * code, which the sign-in exchanges for the player.
 */
public final class OneKeyManager {

    /** No supported carrier, or its pre-login did not answer: log in another way. */
    public static final int CODE_UNAVAILABLE = 80100;
    /** The player chose another way to log in. */
    public static final int CODE_OTHER_WAY = 80201;

    static final String EXCHANGE_URL = "https://m.api.example/openapiv2/onekey-login.html";
    private static final OneKeyManager INSTANCE = new OneKeyManager();

    private final ActivityTracker tracker = new ActivityTracker();
    /**
     * Replaced on every supported login and not cleared when one ends.
     */
    private OneKeyProvider provider;

    private OneKeyManager() {
    }

    /** The one manager. */
    public static OneKeyManager getInstance() {
        return INSTANCE;
    }

    /** The provider of the login under way, or null. */
    public OneKeyProvider provider() {
        return provider;
    }

    /** The screens of the login under way; they close when it ends. */
    public ActivityTracker activityTracker() {
        return tracker;
    }

    /**
     * Log in with the carrier of the SIM. {@code callback} hears the sign-in's answer to the
     * access code, or the screen's 80200 (back) or {@link #CODE_OTHER_WAY}; or
     * {@link #CODE_UNAVAILABLE}, before the screen opens, when the carrier is not supported or
     * does not answer.
     */
    public void login(Activity activity, final ResultCallback<OauthModel> callback) {
        // This one result serves both ways of being unavailable: an unsupported carrier and a
        // silent pre-login.
        final AlResult<OauthModel> unavailable = new AlResult<>(CODE_UNAVAILABLE, false, "one-key login unavailable");
        MNC mnc = MNC.current();
        // Only China Unicom has a provider. Any other carrier is answered at once, before any
        // screen opens.
        if (mnc != MNC.CUCC) {
            Logger.debug("one-key login: carrier %s not supported", mnc);
            callback.onResult(unavailable);
            return;
        }
        // The screen's success is an access code to exchange. Its failure, back or another way, is
        // handed on rewrapped as an OauthModel result.
        provider = new WoLoginProvider(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    exchange(result.data(), callback);
                } else {
                    // Screens close before the callback hears, so nothing of this login stays on
                    // screen.
                    tracker.finishAll();
                    callback.onResult(new AlResult<OauthModel>(result));
                }
            }
        });
        // The unavailable runnable runs only when no screen was opened, so there is nothing to
        // close there.
        provider.start(activity, new Runnable() {
            @Override
            public void run() {
                Logger.debug("one-key login: the carrier did not answer");
                callback.onResult(unavailable);
            }
        });
    }

    private void exchange(String accessCode, final ResultCallback<OauthModel> callback) {
        HttpClient.request().url(EXCHANGE_URL).param("access_code", accessCode)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        // Screens close first, whether the sign-in accepted the code or not.
                        tracker.finishAll();
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The screens of a one-key login.
     */
    public static final class ActivityTracker {
        private final List<Activity> activities = new ArrayList<>();

        /** Close {@code activity} when the login ends. */
        public void add(Activity activity) {
            activities.add(activity);
        }

        /**
         * Screens already finishing are skipped. The list is cleared so the next login starts
         * empty.
         */
        void finishAll() {
            for (Activity activity : activities) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            activities.clear();
        }
    }
}
