/*
 * Builds the payment help page: a navigation bar whose back action leaves the page and whose
 * right-hand tool opens the payment history, a list of the channels from the recharge
 * configuration, a hotline that dials when tapped, and a text view whose text is copied to the
 * clipboard when tapped. initViews does all of this wiring on views found in the layout that
 * getLayoutId names. Each list row is filled by ChannelItemHolder: its bindViews finds the two
 * text views, and its bindData fills them from a PayOrder.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.ViewHolderAdapter;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.TextHelper;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.NavBar;

import java.util.List;

public class HelpFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayoutRes("m4399_pay_help_fragment");
    }

    @Override
    protected void initViews() {
        // Init the header
        new NavBar(findView(ResourceHelper.getIdRes("m4399_navigation_bar")))
            .setTitle(ResourceHelper.getStringRes("m4399_pay_help_fragment_title"))
            .setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            })
            .setRightAction(ResourceHelper.getLayoutRes("m4399_pay_status_fragment_abnormal_tools"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The right-hand tool replaces this page with a new HistoryFragment, so
                        // past orders can be checked from the help page.
                        replaceFragment(new HistoryFragment(), true);
                    }
                });

        // Init models of the channels.
        List<PayOrder> channels = RechargeManager.getInstance().getConfig().getChannels();

        // Bind the supported channels.
        ListView lvChannel = findView(ResourceHelper.getIdRes("m4399_pay_help_channel_list"));
        // The adapter gets the holder class and the row layout, and each row is set up by
        // ChannelItemHolder.
        lvChannel.setAdapter(new ViewHolderAdapter<PayOrder>(lvChannel, channels,
            ChannelItemHolder.class, ResourceHelper.getLayoutRes("m4399_pay_help_channel_item")));

        // Show the service hotline and call it on click.
        TextView tvTel = findView(ResourceHelper.getIdRes("m4399_pay_help_tel"));
        // One text view shows the hotline number and also starts the call through the listener
        // below, so tapping the number dials it.
        tvTel.setText(ServiceHotline.getNumber());
        setClickListener(ResourceHelper.getIdRes("m4399_pay_help_tel"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceHotline.call(getActivity());
            }
        });

        // Copy the QQ number to clipboard.
        final TextView qqView = findView(ResourceHelper.getIdRes("m4399_pay_help_qq"));
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The copied value is read from the view at tap time, so it always matches what is
                // on screen.
                TextHelper.copyToClipboard(qqView.getText().toString());
                ToastUtil.show(ResourceHelper.getStringRes("m4399_ope_copy_qq_success"));
            }
        });
    }

    /**
     * The channel item shown in `HelpFragment`.
     *
     * Display the contents comes from raw `PayOrder`.
     */
    private static class ChannelItemHolder extends ItemHolder<PayOrder> {
        TextView nameView;
        TextView contentView;

        @Override
        protected void bindData(int position, PayOrder channelData) {
            nameView.setText(channelData.name);
            contentView.setText(channelData.content);
        }

        @Override
        protected void bindViews(View root) {
            nameView = root.findViewById(ResourceHelper.getIdRes("m4399_pay_help_item_name"));
            contentView = root.findViewById(ResourceHelper.getIdRes("m4399_rec_help_item_content"));
        }
    }
}
