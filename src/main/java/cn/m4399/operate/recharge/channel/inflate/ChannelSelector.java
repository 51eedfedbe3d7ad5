/*
 * Shows a cancelable dialog listing payment channels and passes the tapped one to the subclass
 * through onChannelSelected. initData wires the back button and a list adapter that builds one
 * ChannelHolder per row. Each row reads the shared RechargeManager singleton (Youbi balance,
 * coupon list, current order) to choose its title and status badge. Disabled rows ignore taps. A
 * tap on channel "0" while the balance is still unknown fetches the balance instead of selecting
 * the channel.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ChannelRules;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.ViewHolderAdapter;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.TextHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

public abstract class ChannelSelector extends AbsDialog {

  /**
   * Called only for enabled rows, and for channel "0" only once the Youbi balance is no longer -1.
   */
  protected abstract void onChannelSelected(Channel channel);

  /**
   * The adapter displays this list and the click handler indexes it by position, so both must see
   * the same list for a tapped position to match its row.
   */
  private final List<Channel> channels;

  public ChannelSelector(Activity owner, List<Channel> channels) {
    super(owner, new DialogBuilder()
        .setLayout(ResourceHelper.layout("m4399_pay_channel_select_dialog"))
        .setWidth(ResourceHelper.dimen("m4399_dialog_width_large"))
        .setCancelable(true));

    // Lets getOwnerActivity return this activity later, when the failure path opens an
    // OrderCaptcha dialog.
    setOwnerActivity(owner);

    this.channels = channels;
  }

  private static RechargeManager rechargeManager() {
    return RechargeManager.getInstance();
  }

  /**
   * Nothing is built here; all wiring happens in initData, which the balance fetch may run again.
   */
  @Override
  protected void initViews() {

  }

  @Override
  protected void initData() {
    setClickListener(ResourceHelper.id("m4399_nav_return"), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    ListView channelsView = findViewById(ResourceHelper.id("m4399_pay_channel_rank_list"));
    channelsView.setAdapter(new ViewHolderAdapter<>(
        channelsView, channels, ChannelHolder.class, ResourceHelper.layout("m4399_pay_channel_rank_item")));
    channelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
        if (!channels.get(pos).isEnabled()) {
          return;
        }
        // Youbi balance not loaded yet: fetch it first
        if (channels.get(pos).getId().equals("0") && rechargeManager().getYoubi() == -1) {
          rechargeManager().fetchYoubi(new ResultCallback<Double>() {
            @Override
            public void onResult(AlResult<Double> result) {
              if (result.success()) {
                // Re-running initData sets a fresh adapter, so the rows redraw with the loaded
                // balance; no channel is selected, and the user must tap again.
                initData();
              } else {
                // On failure an OrderCaptcha dialog is shown, and its status result is ignored.
                new OrderCaptcha(getOwnerActivity()) {
                  @Override
                  protected void onCaptchaResult(int status) {
                  }
                }.show();
              }
            }
          });
        } else {
          onChannelSelected(channels.get(pos));
        }
      }
    });
  }

  /**
   * Binds one channel row: dims disabled channels, titles channel "0" with the balance, and picks
   * a status badge from maintenance, enabled state, coupons and discount.
   */
  private static class ChannelHolder extends ItemHolder<Channel> {

    NetworkImageView icon;
    TextView name;
    TextView state;

    private CharSequence formatYoubiName(String channelName) {
      // The cast truncates, so a balance of 12.9 is shown as 12; -1 survives the cast unchanged.
      int youbi = (int) rechargeManager().getYoubi();

      // The unloaded balance uses the refresh format with only the channel name; otherwise both
      // the name and the whole-number balance are filled in.
      if (youbi == -1) {
        return TextHelper.format(
            ResourceHelper.string("m4399_pay_channel_youbi_name_fmt_refresh"), new Object[]{channelName});
      }

      return TextHelper.format(
          ResourceHelper.string("m4399_pay_channel_youbi_name_fmt"), new Object[]{channelName, youbi});
    }

    /**
     * True if any coupon is applicable to the order's money amount, regardless of channel. It is
     * used only for the Youbi row when no coupon matches that channel.
     */
    private boolean hasApplicableCoupon() {
      return rechargeManager().getCouponProvider().filterCoupons(new Filter<Coupon>() {
        @Override
        public boolean accept(Coupon item) {
          return rechargeManager().getOrder().isApplicable(
              rechargeManager().getOrder().payInfo.money(), item);
        }
      }).size() > 0;
    }

    /**
     * True if any coupon is applicable to the given channel id in the current order.
     */
    private boolean hasCouponFor(final String channelId) {
      return rechargeManager().getCouponProvider().filterCoupons(new Filter<Coupon>() {
        @Override
        public boolean accept(Coupon item) {
          return rechargeManager().getOrder().isApplicable(channelId, item);
        }
      }).size() > 0;
    }

    @Override
    protected void bindData(int pos, Channel item) {
      // Icon, name and badge share one opacity: 1.0 when enabled, 0.5 when disabled.
      boolean enabled = item.isEnabled();

      icon.setAlpha(enabled ? 1.0f : 0.5f);
      name.setAlpha(enabled ? 1.0f : 0.5f);
      state.setAlpha(enabled ? 1.0f : 0.5f);

      icon.setImageUrl(item.iconUrl);
      String channelId = item.getId();
      // Specially for YOUBI
      CharSequence title =
          channelId.equals("0") ? formatYoubiName(item.title) : item.title;
      name.setText(title);

      // Default
      state.setVisibility(View.VISIBLE);

      // The badge is chosen in priority order: maintained, then disabled, then the enabled cases.
      boolean hasCoupons = hasCouponFor(channelId);
      if (item.maintained) {
        // Maintain has priority over any other states.
        state.setText(ResourceHelper.string("m4399_pay_channel_state_maintained"));
        state.setBackgroundResource(ResourceHelper.drawable("m4399_ope_pay_shape_channel_state_invalid"));
      } else if (!enabled) {
        // A disabled channel explains why: coupon text if it has coupons, otherwise the money
        // text. Both use the invalid background.
        if (hasCoupons) {
          state.setText(ResourceHelper.string("m4399_pay_channel_state_coupon_inapplicable"));
        } else {
          state.setText(ResourceHelper.string("m4399_pay_channel_state_money_inapplicable"));
        }
        state.setBackgroundResource(ResourceHelper.drawable("m4399_ope_pay_shape_channel_state_invalid"));
      } else {
        // Enabled cases: a non-Youbi channel with coupons shows its discount only if it has one;
        // Youbi with coupons shows the coupon-applicable badge; Youbi without channel coupons, but
        // with a coupon fitting the amount, shows the coupon-inapplicable text; otherwise any
        // discount is shown.
        boolean visible = false;
        boolean hasDiscount = TextHelper.isNotEmpty(item.discount);
        if (hasCoupons) {
          if (!ChannelRules.isYoubi(channelId)) {
            if (hasDiscount) {
              visible = true;
              state.setText(item.discount);
              state.setBackgroundResource(ResourceHelper.drawable("m4399_ope_pay_shape_channel_state_discount"));
            }
          } else {
            visible = true;
            state.setText(ResourceHelper.string("m4399_pay_channel_state_coupon_applicable"));
            state.setBackgroundResource(ResourceHelper.drawable("m4399_ope_pay_shape_channel_state_available"));
          }
        } else if (ChannelRules.isYoubi(channelId) && hasApplicableCoupon()) {
          visible = true;
          state.setText(ResourceHelper.string("m4399_pay_channel_state_coupon_inapplicable"));
          state.setBackgroundResource(ResourceHelper.drawable("m4399_ope_pay_shape_channel_state_available"));
        } else if (hasDiscount) {
          visible = true;
          state.setText(item.discount);
          state.setBackgroundResource(ResourceHelper.drawable("m4399_ope_pay_shape_channel_state_discount"));
        }
        // Rows are reused by the adapter, and the badge was reset to VISIBLE above, so it must be
        // hidden explicitly when no case set it.
        if (!visible) {
          state.setVisibility(View.GONE);
        }
      }
    }

    @Override
    protected void bindViews(View rootView) {
      // The adapter calls this before bindData; the three ids must exist in the row layout.
      icon = rootView.findViewById(ResourceHelper.id("m4399_pay_channel_ico"));
      name = rootView.findViewById(ResourceHelper.id("m4399_pay_channel_name"));
      state = rootView.findViewById(ResourceHelper.id("m4399_pay_channel_state"));
    }
  }
}
