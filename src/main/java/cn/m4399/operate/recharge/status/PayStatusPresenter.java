package cn.m4399.operate.recharge.status;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.TextHelper;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The status page of one state: its layout, and the state's title, message and order shown in
 * it, with a button back to the game and a link to the help page.
 */
public class PayStatusPresenter {
    /** The page's layout. */
    public final int layoutId = ResourceHelper.getLayoutId("m4399_pay_status_fragment");
    /**
     * A string resource id, not text.
     */
    private final int title;

    /**
     * @param title The title's string resource.
     */
    PayStatusPresenter(int title) {
        this.title = title;
    }

    /**
     * Show the state of the order being paid in the page.
     */
    public void bind(final AbsActivity activity, View root) {
        // The state is read when the page is bound, so it must be set before bind.
        RechargeManager manager = RechargeManager.getInstance();
        PayResultStatus status = manager.getPayStatus();
        RechargeOrder order = manager.getOrder();
        TextView titleView = root.findViewById(ResourceHelper.getId("m4399_pay_status_title"));
        titleView.setText(title);
        // The status holds a colour resource id, resolved to a colour here.
        titleView.setTextColor(ResourceHelper.getColor(status.color));
        TextView message = root.findViewById(ResourceHelper.getId("m4399_pay_status_message"));
        message.setText(status.message);
        TextView detail = root.findViewById(ResourceHelper.getId("m4399_pay_status_order"));
        // The format is given the order's id and its money, in that order.
        detail.setText(TextHelper.format(ResourceHelper.getStringId("m4399_pay_status_order_fmt"),
                order.getOrderId(), order.payInfo.money()));
        root.findViewById(ResourceHelper.getId("m4399_pay_status_help")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.replaceFragment(new HelpFragment(), true);
            }
        });
        root.findViewById(ResourceHelper.getId("m4399_pay_status_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the game by closing the SDK's activity.
                activity.finish();
            }
        });
    }
}
