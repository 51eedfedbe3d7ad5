/*
 * An abstract dialog that fetches an image captcha from the payment server, takes the user's
 * answer, checks it with the server, and reports the outcome to a subclass through
 * onCaptchaResult. initData finds the views and makes the first request, and tapping the image
 * requests another. requestCaptcha keeps the image and the Set-Cookie value from the reply.
 * verifyCaptcha sends that cookie back with the answer and the user's uid and token. A correct
 * answer reports 0 and closes the dialog; a wrong one loads a fresh image and shows the error.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressIndicator;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Image captcha dialog to verify for safety.
 */
public abstract class OrderCaptcha extends ActionDialog {
    /**
     * messageView and the view that showError looks up share one id, so status text and errors
     * appear in the same place.
     */
    private TextView messageView;
    private EditText captchaEdit;

    // Latest cookie from server.
    private String cookie;

    public OrderCaptcha(Activity context) {
        super(context, new AbsDialog.DialogBuilder()
            .setLayout(ResourceHelper.getLayoutRes("m4399_pay_order_catpcha_dialog"))
            .setWidth(ResourceHelper.getDimen("m4399_dialog_width_normal")));

        // The button set through setPositiveButton carries the cancel label and reports code 1
        // before dismissing; the one set through setNegativeButton carries the confirm label and
        // starts verification.
        params.setPositiveButton(ResourceHelper.getStringRes("m4399_action_cancel"),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCaptchaResult(1);
                    dismiss();
                }
            }).setNegativeButton(ResourceHelper.getStringRes("m4399_action_confirm"),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no network, only a toast is shown and the dialog stays open.
                    if (Activities.isNetworkConnected()) {
                        verifyCaptcha();
                    } else {
                        ToastUtil.show(ResourceHelper.getStringRes("m4399_pay_captcha_error_network"));
                    }
                }
            });
    }

    /**
     * When start requesting or validating, change button to a rotate progress;
     * when finished request or never started, show the button.
     *
     * @param loading Start requesting or validating if true, otherwise reset
     */
    private void setLoading(boolean loading) {
        // While loading, the view with id m4399_id_tv_positive is hidden and the spinner is shown;
        // finishing reverses this.
        setVisibleOrInvisible(ResourceHelper.getIdRes("m4399_id_tv_positive"), !loading);
        ImageView ivProgress = findViewById(ResourceHelper.getIdRes("m4399_pay_refresh_refresh"));
        if (loading) {
            // Show the progress.
            ProgressIndicator.start(ivProgress);
            setVisibleOrInvisible(ResourceHelper.getIdRes("m4399_pay_refresh_refresh"), true);
        } else {
            setVisibleOrInvisible(ResourceHelper.getIdRes("m4399_pay_refresh_refresh"), false);
            ivProgress.setImageDrawable(null);
        }
    }

    private void showErrorRes(int resId) {
        showError(ResourceHelper.getString(resId));
    }

    private void showError(String message) {
        TextView messageView = findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_message"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);

        TextView editor = findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_edt"));
        // Each error also empties the answer field, so a new answer is typed for the next image.
        editor.setText("");
    }

    private void requestCaptcha() {
        captchaEdit.setText("");
        TextView captchaMsg = findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_message"));
        captchaMsg.setVisibility(View.INVISIBLE);

        setLoading(true);
        messageView.setText(ResourceHelper.getStringRes("m4399_pay_captcha_msg_requesting"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ac", "captcha");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpClient.getInstance().url("https://pay.sdk-vendor.example/sdk_pay_notify.php")
            .params(params)
            .execute(new ResultCallback<HttpResponse>() {
                @Override
                public void onResult(AlResult<HttpResponse> result) {
                    // The do-while(false) block lets break leave early: a failed request or an
                    // invalid captcha both fall through to the shared error below, while success
                    // returns.
                    do {
                        if (!result.success()) {
                            break;
                        }

                        CaptchaResult captcha = new CaptchaResult(result.data());
                        if (!captcha.isValid()) {
                            break;
                        }

                        ImageView captchaImg = findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_iv"));
                        captchaImg.setImageBitmap(captcha.image);
                        // The cookie is replaced only on a valid reply, so after a failed fetch
                        // the previous cookie is still the one sent at verify.
                        cookie = captcha.cookie;

                        setLoading(false);
                        return;
                    } while (false);

                    showErrorRes(ResourceHelper.getStringRes("m4399_pay_captcha_msg_request_failed"));
                    setLoading(false);
                }
            });
    }

    private void verifyCaptcha() {
        CharSequence captcha = ((TextView)
            findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_edt"))).getText();
        // Answers shorter than four characters are rejected with no request; for example, "ab1"
        // shows the length error.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showErrorRes(ResourceHelper.getStringRes("m4399_pay_captcha_error_length"));
            return;
        }

        messageView.setText(ResourceHelper.getStringRes("m4399_pay_captcha_msg_validating"));
        setLoading(true);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captcha));

        UserModel user = AppConfigs.getInstance().getUserModel();
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        HttpClient.getInstance().url("https://pay.sdk-vendor.example/sdk_pay_notify.php")
            .params(params)
            .header("Cookie", cookie)
            .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                @Override
                public void onResult(AlResult<JsonResponse> result) {
                    // A failed request is treated as an empty JSON object, so optString returns
                    // the "error" default and the failure branch runs; only a stat of "success"
                    // passes.
                    JSONObject json = result.success() ? result.data().getJson() : new JSONObject();
                    if ("success".equals(json.optString("stat", "error"))) {
                        onCaptchaResult(0);
                        dismiss();
                        setLoading(false);
                    } else {
                        // A failed answer fetches a new image first, which keeps the spinner until
                        // that image is in. requestCaptcha hides the message, so showError has to
                        // come after it for the message to stay visible.
                        requestCaptcha();
                        // Show the message from server if it has.
                        String error = json.optString("msg", ResourceHelper.getString(
                            ResourceHelper.getStringRes("m4399_pay_captcha_error_network")));
                        showError(error);
                    }
                }
            });
    }

    /**
     * Subclasses receive 0 after a correct answer and 1 from the cancel-labelled button, each just
     * before the dialog is dismissed.
     */
    protected abstract void onCaptchaResult(int code);

    @Override
    protected void initData() {
        messageView = findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_message"));
        captchaEdit = findViewById(ResourceHelper.getIdRes("m4399_pay_captcha_edt"));
        captchaEdit.clearFocus();
        requestCaptcha();
        setClickListener(ResourceHelper.getIdRes("m4399_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });
    }

    static class CaptchaResult {
        Bitmap image;
        String cookie;

        public CaptchaResult(HttpResponse response) {
            byte[] imgBytes = response.getBody();
            // BitmapFactory returns null when the body bytes are not a decodable image, and
            // isValid then rejects the reply.
            image = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            cookie = response.getHeaders().get("Set-Cookie");
        }

        boolean isValid() {
            // A reply counts only with both a decoded image and a non-empty Set-Cookie value; if
            // either is missing, requestCaptcha shows the request-failed error.
            return image != null && !TextUtils.isEmpty(cookie);
        }
    }
}
