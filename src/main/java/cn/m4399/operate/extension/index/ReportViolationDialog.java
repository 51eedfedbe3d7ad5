/*
 * Dialog that hosts a violation-report web page. It exposes itself to JS under two names: arg()
 * gives the page a JSON object, and onCommitSuccess returns to the game. On init it requests the
 * customer-service configuration. The service icon stays hidden until that request returns a
 * "customer" object. A click on the icon then opens the customer page with the fetched URL and
 * config, but only while the server config enables it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.JsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private static final String customerConfUrl = "https://m.api.example/openapiv2/conf.html";

    /**
     * Shown in the nav bar; set by the caller.
     */
    private final String title;
    /**
     * Extra key-value pairs appended to the object arg() returns; may be null.
     */
    private final Map<String, String> extras;

    /**
     * Both stay null until the customer-service request succeeds; the click handler passes them on
     * as they are.
     */
    private JSONObject customerConfig;
    private String enterUrl;

    public ReportViolationDialog(Activity activity, Map<String, String> extras, String title,
                                 String url) {
        super(activity, false, url, 0);
        this.extras = extras;
        this.title = title;
    }

    /**
     * The request sends device info, func "customer" and the user's state, and runs its callback
     * asynchronously.
     */
    private void loadCustomerService() {
        // 拉取客服配置项
        Map<String, String> params = new HashMap<>();
        params.put("device", AppConfigs.getInstance().deviceInfo());
        params.put("func", "customer");
        params.put("state", AppConfigs.getInstance().user().state);

        HttpClient.request().url(customerConfUrl).params(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        // A failed request or a code other than 200 leaves the icon hidden and the
                        // fields unset.
                        if (!result.success() || result.code() != 200) {
                            return;
                        }

                        JSONObject rawData = result.data().json();
                        // Without a "customer" object the response is ignored.
                        JSONObject customer = rawData.optJSONObject("customer");
                        if (customer == null) {
                            return;
                        }

                        setVisibleOrInvisible(ResourceHelper.id("m4399_ope_id_iv_service"), true);
                        // optString yields an empty string when "enter_url" is absent, while
                        // optJSONObject yields null.
                        enterUrl = customer.optString("enter_url");
                        customerConfig = customer.optJSONObject("config");
                    }
                });
    }

    /**
     * 以 JS 方式暴露给 H5
     *
     * @return arg for js
     */
    @JavascriptInterface
    @Keep
    public String arg() {
        try {
            // For example, extras {"type":"1"} give {"game_key":…,"state":…,"type":"1"}, with the
            // fixed keys first and the extras after them in map order.
            JSONStringer json = new JSONStringer().object();
            json.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            json.key("state").value(AppConfigs.getInstance().user().state);
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.key(key).value(extras.get(key));
                }
            }
            json.endObject();
            return json.toString();
        } catch (JSONException e) {
            // If building the JSON fails, the page gets an empty string.
            return "";
        }
    }

    @Override
    protected void initData() {
        super.initData();

        // The same object is registered under both names, so the page can reach arg and
        // onCommitSuccess through either name.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");
        // Started before the nav bar is built; the icon is hidden at the end of this method and
        // only the callback shows it.
        loadCustomerService();

        // 设置标题
        new NavBar(findViewById(ResourceHelper.id("m4399_ope_id_ll_container")))
                .onBack(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                })
                .title(title)
                .tools(ResourceHelper.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavBar.Tool(ResourceHelper.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clicks do nothing while the server's customer-service
                                        // config flag is false.
                                        if (AppConfigs.getInstance()
                                                .serverConfig().customerService.config) {
                                            new HtmlFullScreenFragment54().open(
                                                    getOwnerActivity(), enterUrl, customerConfig);
                                        }
                                    }
                                }),
                        new NavBar.Tool(ResourceHelper.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        backToGame();
                                    }
                                }));

        // The service icon starts hidden until the fetch finds a customer entry.
        setVisibleOrInvisible(ResourceHelper.id("m4399_ope_id_iv_service"), false);

    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Called by the page after a report is submitted, and returns straight to the game.
        backToGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set up after super.onCreate, once the dialog has its window.
        IndexDialogHelper.setupDialogWindow(getWindow());
    }
}
