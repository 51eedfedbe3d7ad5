/*
 * Holds the report URL and uid from the game box's answer, then posts them with the game key,
 * package name and device string. report reads the fields as they stand when it is called, so both
 * setters should run first.
 */
package cn.m4399.operate.flavor.pad;

import android.content.Context;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Reports a purchase the game box confirmed to the URL the box gave.
 */
public class PurchaseVerifier {

    private String reportUrl;
    private String uid;

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Send the report; its answer is only logged.
     */
    public void report(Context context) {
        // The request completes later on its callback, and nothing here depends on whether it
        // succeeds.
        HttpClient.request().url(reportUrl)
                .param("uid", uid)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("package", context.getPackageName())
                .param("device", AppConfigs.get().device())
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        Logger.info("purchase report: " + result);
                    }
                });
    }
}
