/*
 * Holds the coupon list fetched from the pay-list endpoint and answers lookups and filtered
 * queries over it. fetchPayList sends device, account state and amount, replaces the list only on
 * success, and always forwards the outcome to its callback. fetchNewPay passes its response
 * straight to the caller. CouponList both stores the coupons and parses the response, keeping only
 * coupons whose amount exceeds their threshold.
 */
package cn.m4399.operate.recharge.coupon;

import android.text.TextUtils;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponProvider {
  static final String PAY_LIST_URL = "https://api.example/openapiv2/gbcoupon-payList.html";
  static final String NEW_PAY_URL = "https://api.example/openapiv2/gbcoupon-getNewPay.html";
  private CouponList coupons = new CouponList();

  /**
   * Matches on mark with TextUtils.equals, so a null id matches a coupon whose mark is null.
   * Returns the first match, or null.
   */
  public Coupon findCoupon(String id) {
    for (Coupon coupon : coupons) {
      if (TextUtils.equals(id, coupon.mark)) {
        return coupon;
      }
    }
    return null;
  }

  /**
   * Returns a new list, so callers can change it without touching the stored coupons. An empty
   * store yields an empty list.
   */
  public List<Coupon> filterCoupons(Filter<Coupon> applicable) {
    List<Coupon> coupons = new ArrayList<>();
    for (Coupon coupon : this.coupons) {
      if (applicable.accept(coupon)) {
        coupons.add(coupon);
      }
    }
    return coupons;
  }

  public void fetchPayList(final int money, final ResultCallback<Void> callback) {
    Map<String, String> params = new HashMap<>();
    params.put("device", AppConfigs.getInstance().deviceId());
    params.put("state", AppConfigs.getInstance().getAccount().state);
    params.put("money", String.valueOf(money));

    HttpClient.getInstance()
        .url(PAY_LIST_URL)
        .params(params)
        // Request coupons and update if has result.
        .request(CouponList.class, new ResultCallback<CouponList>() {
          @Override
          public void onResult(AlResult<CouponList> result) {
            if (result.success()) {
              // A failed request keeps the previous coupons rather than clearing them.
              coupons = result.data();
            }
            // The callback runs on both success and failure, carrying the original outcome without
            // data.
            callback.onResult(new AlResult<Void>(result));
          }
        });
  }

  public void fetchNewPay(String couponId, ResultCallback<NewPay> callback) {
    HashMap<String, String> params = new HashMap<>();
    params.put("device", AppConfigs.getInstance().deviceId());
    params.put("state", AppConfigs.getInstance().getAccount().state);
    params.put("mark", couponId);

    HttpClient.getInstance().url(NEW_PAY_URL).params(params).request(NewPay.class, callback);
  }

  public boolean hasCoupons() {
    return coupons.size() > 0;
  }

  /**
   * Returns the stored list itself, not a copy; it is replaced wholesale on the next successful
   * fetch.
   */
  public ArrayList<Coupon> getCoupons() {
    return coupons;
  }

  static class CouponList extends ArrayList<Coupon> implements ResponseParser {
    @Override
    public boolean isSuccess(int httpStatus, JSONObject response) {
      // Success depends only on a JSON code of 200; the HTTP status is not consulted.
      return response.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject response) {
      JSONArray results = response.optJSONArray("result");
      // A missing or empty result array leaves the list empty, which the request still treats as
      // success.
      if (results == null || results.length() <= 0) {
        return;
      }
      for (int i = 0; i < results.length(); i++) {
        Coupon coupon = new Coupon();
        coupon.fromJson(results.optJSONObject(i));
        // The comparison is strict: a coupon with amount 10 and threshold 10 is dropped, while
        // amount 10 with threshold 5 is kept.
        if (coupon.amount > coupon.threshold) {
          // filter out those with money less than or equals to applicable fee.
          this.add(coupon);
        }
      }
    }
  }
}
