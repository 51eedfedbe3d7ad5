/*
 * Builds the single-request order inquiry that Inquirer repeats. create binds a BillingInquiry to
 * a non-empty channel. Each inquire call sends one request with the order id, key, channel and the
 * current user's session state. The parsed State is then turned into an AlResult<Void> for the
 * caller's callback.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;

import cn.m4399.operate.PayStatusPoller.State;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Gives a channel's inquiry. Every channel pays through the billing server, so each is inquired
 * there.
 */
public final class InquiryFactory {
    static final String INQUIRY_URL = "https://m.api.example/openapiv2/recharge-inquiry.html";

    private InquiryFactory() {
    }

    /** The channel's inquiry, or null for no channel. */
    public static InquiryService create(String channel) {
        // Both null and an empty string give null. A non-empty channel gets a new inquiry on each
        // call; nothing is cached.
        return TextUtils.isEmpty(channel) ? null : new BillingInquiry(channel);
    }

    /**
     * Asks the billing server for the order's state, with the player's session.
     */
    private static class BillingInquiry implements InquiryService {
        private final String channel;

        BillingInquiry(String channel) {
            this.channel = channel;
        }

        @Override
        public void inquire(String orderId, String key, final ResultCallback<Void> callback) {
            // The user's state is read when the request is built, so each repeated ask carries
            // whatever session is current at that moment.
            HttpClient.request().url(INQUIRY_URL)
                    .param("order_id", orderId)
                    .param("key", key)
                    .param("channel", channel)
                    .param("state", AppConfigs.get().currentUser().state)
                    .execute(State.class, new ResultCallback<State>() {
                        @Override
                        public void onResult(AlResult<State> result) {
                            // A request or parse failure is wrapped into a Void result and handed
                            // on without reading data(), which may be absent then.
                            if (!result.success()) {
                                callback.onResult(new AlResult<Void>(result));
                                return;
                            }
                            int state = result.data().status;
                            // The server's status becomes the result code, and success is true
                            // only for SUCCESS. A status that is neither SUCCESS nor FAILED makes
                            // Inquirer ask again while rounds remain; FAILED stops it at once.
                            callback.onResult(new AlResult<Void>(state, state == AlResult.SUCCESS, result.data().message));
                        }
                    });
        }
    }
}
