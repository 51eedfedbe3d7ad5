package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import org.json.JSONObject;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Shows the slider verification a sign-in asks for: a dialog hosting {@link BlockVerifyLayout},
 * whose captchas come from the server for the sign-in's captcha session. A dragged offset that
 * the server passes ends the dialog with a {@link RetValue}; one it fails loads a new captcha.
 */
public class VerifyLauncher implements BlockVerifyLayout.VerifyListener {

    private static final String CAPTCHA_URL = "https://m.api.example/openapiv2/captcha-new.html";
    private static final String CHECK_URL = "https://m.api.example/openapiv2/captcha-check.html";

    private VerifyModel model;
    private ResultCallback<RetValue> callback;
    private AbsDialog dialog;
    private BlockVerifyLayout layout;
    // The captcha shown and not yet checked, or null.
    private String captchaId;
    /**
     * Set once when the callback hears its result. Network answers arriving afterwards are
     * dropped.
     */
    private boolean finished;

    /**
     * Show the verification dialog. A pass ends in a success whose data goes with the sign-in;
     * closing the dialog ends in a failure whose message is the {@code m4399_ope_verify_cancelled}
     * string.
     *
     * @param activity The page the dialog shows over.
     * @param model    The verification of the sign-in reply.
     * @param message  The text above the captcha; empty shows the reply's message.
     * @param callback Gets the one result.
     */
    public void verify(Activity activity, VerifyModel model, String message, ResultCallback<RetValue> callback) {
        this.model = model;
        this.callback = callback;
        // An empty message falls back to the message of the sign-in reply.
        dialog = new VerifyDialog(activity, TextUtils.isEmpty(message) ? model.message : message);
        dialog.show();
    }

    @Override
    public void onRefresh(boolean manual) {
        // Only a refresh the player asks for starts the countdown; the first load from initData
        // passes false.
        if (manual) {
            layout.startCountdown();
        }
        layout.showLoadingState();
        layout.startRefreshing();
        // Cleared before the request, so a drag while loading is ignored and never checked against
        // the old captcha.
        captchaId = null;
        HttpClient.request().url(CAPTCHA_URL).param("sid", model.sessionId)
                .execute(Captcha.class, new ResultCallback<Captcha>() {
                    @Override
                    public void onResult(AlResult<Captcha> result) {
                        // The dialog has ended, so a late captcha is not shown.
                        if (finished) {
                            return;
                        }
                        layout.stopRefreshing();
                        if (result.success()) {
                            captchaId = result.data().id;
                            layout.showCaptcha(new BlockBitmaps(result.data().background, result.data().block));
                        } else {
                            // No captcha is shown and captchaId stays null, so drags are ignored
                            // until another refresh succeeds.
                            ToastUtil.show(result.message());
                        }
                    }
                });
    }

    @Override
    public void onVerify(int progress) {
        // Copied before clearing: the answer needs the id for the RetValue.
        final String id = captchaId;
        if (id == null) {
            return;
        }
        // A captcha is checked once; the answer brings the end or a new captcha.
        captchaId = null;
        HttpClient.request().url(CHECK_URL).param("id", id).param("offset", String.valueOf(progress))
                .execute(Ticket.class, new ResultCallback<Ticket>() {
                    @Override
                    public void onResult(AlResult<Ticket> result) {
                        if (finished) {
                            return;
                        }
                        if (result.success()) {
                            RetValue value = new RetValue();
                            value.put("captcha_id", id);
                            value.put("ticket", result.data().ticket);
                            finish(new AlResult<>(AlResult.SUCCESS, true, result.message(), value));
                        } else {
                            // A failed or unreachable check never reaches the callback; the dialog
                            // stays open for another captcha.
                            layout.reset(true);
                        }
                    }
                });
    }

    private void finish(AlResult<RetValue> result) {
        // Set before anything else, so late answers and the cancel listener see the dialog as
        // ended. The callback hears exactly one result.
        finished = true;
        dialog.dismiss();
        callback.onResult(result);
    }

    private class VerifyDialog extends AbsDialog {
        private final String message;

        VerifyDialog(Activity activity, String message) {
            super(activity, new DialogBuilder()
                    .setLayout(ResourceHelper.layoutId("m4399_ope_verify_dialog"))
                    .setCancelable(true));
            this.message = message;
        }

        @Override
        protected void initViews() {
            // Outside taps do nothing; only back or the close button end the dialog without a
            // pass.
            setCanceledOnTouchOutside(false);
            setText(ResourceHelper.viewId("m4399_ope_verify_message"), message);
            // onRefresh uses layout, so it must be set before the first load.
            layout = (BlockVerifyLayout) findViewById(ResourceHelper.viewId("m4399_ope_verify_block"));
            layout.setListener(VerifyLauncher.this);
            setClickListener(ResourceHelper.viewId("m4399_ope_verify_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel rather than dismiss, so the cancel listener reports the failure.
                    cancel();
                }
            });
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (!finished) {
                        finish(new AlResult<RetValue>(AlResult.CANCELLED, false,
                                ResourceHelper.getString("m4399_ope_verify_cancelled")));
                    }
                }
            });
        }

        @Override
        protected void initData() {
            // The first captcha loads as the dialog is set up, without a countdown.
            onRefresh(false);
        }
    }

    private static class Captcha implements ResponseParser {
        String id;
        Bitmap background;
        Bitmap block;

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            return status == 200;
        }

        @Override
        public void parse(JSONObject body) {
            JSONObject result = body.optJSONObject("result");
            id = result.optString("id");
            background = decode(result.optString("background"));
            block = decode(result.optString("block"));
        }

        private static Bitmap decode(String png) {
            // BitmapFactory returns null when the bytes are not an image it can read.
            byte[] bytes = Base64.decode(png, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    private static class Ticket implements ResponseParser {
        String ticket;

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            return status == 200;
        }

        @Override
        public void parse(JSONObject body) {
            ticket = body.optJSONObject("result").optString("ticket");
        }
    }
}
