/*
 * Maps a channel id and a screen level to a PayChannel, which holds the layout, inflater, button
 * label and the action run on confirm. Level TYPE_CARD looks up cardChannels, and any other level
 * looks up entryChannels. Entry channels pay directly. Next-step channels open a ChannelFragment
 * at level TYPE_ENTRY: there, ids 222 and 160 become card-input channels and 161 to 163 become
 * maintenance-aware card channels. Card channels ask once for confirmation before submitting the
 * card serial and password. Maintenance channels show the maintenance message instead of paying
 * while the order's channel info is marked as maintained.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.CardInflater;
import cn.m4399.operate.recharge.channel.inflate.EntryInflater;
import cn.m4399.operate.recharge.channel.inflate.MaintenanceInflater;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/** 根据渠道创建 PayChannel */
public class ChmodFactory {
    public static final int TYPE_CARD = 0;
    public static final int TYPE_ENTRY = 1;

    /**
     * opt returns null for an id missing from the chosen table, and that null is passed to
     * FragmentFactory. For example, "161" at TYPE_CARD gives NextStepChannel, at TYPE_ENTRY gives
     * MaintenanceChannel, and "0" at TYPE_ENTRY finds no entry.
     */
    @SuppressWarnings("ConstantConditions")
    public PayChannel createChannel(String channel, int fragmentLevel) {
        // Create channel by channel and the class for the channel.
        PayChannel payChannel = FragmentFactory.newInstance((fragmentLevel == TYPE_CARD
                ? cardChannels : entryChannels)
                .opt(channel, null));
        // The instance is given the id it was created for, since the class alone does not identify
        // the channel.
        if (null != payChannel) payChannel.setChannel(channel);
        return payChannel;
    }

    /**
     * First-step table. Ids mapped to NextStepChannel have a second-level class in entryChannels
     * under the same id.
     */
    private static final ChannelTable cardChannels = new ChannelTable()
            .chain("0", EntryChannel.class)
            .chain("39", EntryChannel.class)
            .chain("54", EntryChannel.class)
            .chain("55", EntryChannel.class)
            .chain("77", EntryChannel.class)
            .chain("126", EntryChannel.class)
            .chain("136", EntryChannel.class)
            // channel to empty channel fragment.
            .chain("222", NextStepChannel.class)
            .chain("160", NextStepChannel.class)
            .chain("161", NextStepChannel.class)
            .chain("162", NextStepChannel.class)
            .chain("163", NextStepChannel.class);
    private static final ChannelTable entryChannels = new ChannelTable()
            .chain("222", CardChannel.class)
            .chain("160", CardChannel.class)
            .chain("161", MaintenanceChannel.class)
            .chain("162", MaintenanceChannel.class)
            .chain("163", MaintenanceChannel.class);

    /**
     * Overrides chain with a ChannelTable return type so the static tables can chain calls without
     * a cast.
     */
    private static class ChannelTable extends ChainedMap<String, Class<? extends PayChannel>> {
        @Override
        public ChannelTable chain(String key, Class<? extends PayChannel> value) {
            super.chain(key, value);
            return this;
        }
    }

    /**
     * Sets fields inherited from PayChannel. The subclasses below override some of them in their
     * own constructors, which run after this one.
     */
    private static class EntryChannel extends PayChannel {
        public EntryChannel() {
            layoutRes = ResourceHelper.getLayoutId("m4399_pay_entry_fragment");
            inflater = new EntryInflater();
            buttonLabel = ResourceHelper.getStringId("m4399_pay_confirm");
            action = new ChannelAction() {
                @Override
                public void perform(AbsActivity source, View container, RechargeOrder order, ResultCallback<PayResultStatus> callback) {
                    EntryChannel.this.pay(source, order, callback);
                }
            };
        }

        /**
         * Payment is handed to the inherited payer only when RechargeManager does not intercept
         * for this activity.
         */
        protected void pay(FragmentActivity source, RechargeOrder order, ResultCallback<PayResultStatus> callback) {
            if (!RechargeManager.getInstance().intercept(source)) {
                payer.pay(source, order, callback);
            }
        }
    }

    /**
     * Keeps the entry layout and inflater, and changes only the button label and the action.
     */
    private static class NextStepChannel extends EntryChannel {
        public NextStepChannel() {
            buttonLabel = ResourceHelper.getStringId("m4399_pay_next_step");
            action = new ChannelAction() {
                @Override
                public void perform(AbsActivity source, View container, RechargeOrder order, ResultCallback<PayResultStatus> callback) {
                    Bundle args = new Bundle();
                    // AbsPayFragment.isReady reads this level and chooses entryChannels for the
                    // next screen.
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, TYPE_ENTRY);
                    AbsFragment channelFragment = AbsFragment.create(ChannelFragment.class, args);

                    // If the fragment cannot be created, an error is shown and the user stays on
                    // the current screen.
                    if (null == channelFragment) {
                        RechargeManager.getInstance().showError(source, ResourceHelper.getStringId("m4399_pay_channel_create_error"));
                    } else {
                        source.replaceFragment(channelFragment, true);
                    }
                }
            };
        }
    }

    /** Input card info and pay */
    private static class CardChannel extends EntryChannel {
        /**
         * Belongs to each channel instance. It is set by the go-on button and cleared whenever the
         * card serial is edited.
         */
        private boolean confirmed;

        public CardChannel() {
            layoutRes = ResourceHelper.getLayoutId("m4399_pay_card_fragment");
            inflater = new CardInflater();
            action = new ChannelAction() {
                @Override
                public void perform(final AbsActivity source, final View container, final RechargeOrder order, final ResultCallback<PayResultStatus> callback) {
                    if (!confirmed) {
                        confirm(source, container, order, callback);
                    } else {
                        submit(source, container, order, callback);
                    }
                }

                /** Confirm the user input. */
                private void confirm(final AbsActivity source, final View container, final RechargeOrder order, final ResultCallback<PayResultStatus> callback) {
                    // The button labelled cancel only dismisses the dialog. The go-on button sets
                    // confirmed and submits, so later presses skip this dialog.
                    new ConfirmDialog(source,
                            new AbsDialog.DialogBuilder()
                                    .setTitle(ResourceHelper.getStringId("m4399_ope_warning"))
                                    .setPositiveButton(ResourceHelper.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(ResourceHelper.getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            confirmed = true;
                                            submit(source, container, order, callback);
                                            dialog.dismiss();
                                        }
                                    }), ResourceHelper.getStringId("m4399_pay_card_confirm_message"))
                            .show();
                }
            };
        }

        /**
         * The watcher is attached during submit, so an edit made after a submit makes the next
         * press ask for confirmation again.
         */
        private void submit(AbsActivity source, View container, RechargeOrder order, ResultCallback<PayResultStatus> callback) {
            EditText cardSerialNumber = container.findViewById(ResourceHelper.getId("m4399_pay_card_serial"));
            // User modified serial number, need to confirm again.
            cardSerialNumber.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    confirmed = false;
                }
            });
            // The card serial and password go into the order params under kastr and kapwd before
            // the payment starts.
            order.putParam("kastr", cardSerialNumber.getText());

            EditText cardPassword = container.findViewById(ResourceHelper.getId("m4399_pay_card_code"));
            order.putParam("kapwd", cardPassword.getText());

            // super.pay is EntryChannel.pay, so the RechargeManager intercept check still applies
            // to card payments.
            super.pay(source, order, callback);
        }
    }

    /**
     * Uses the plural card layout and its own inflater. Its action calls submit directly, so there
     * is no confirmation dialog and the confirmed flag has no effect.
     */
    private static class MaintenanceChannel extends CardChannel {
        public MaintenanceChannel() {
            layoutRes = ResourceHelper.getLayoutId("m4399_pay_card_fragment_plural");
            inflater = new MaintenanceInflater();
            action = new ChannelAction() {
                @Override
                public void perform(AbsActivity source, View container, RechargeOrder order, ResultCallback<PayResultStatus> callback) {
                    // While the channel is under maintenance, only a notice with the order's
                    // maintainMessage is shown and nothing is submitted.
                    if (order.getChannelInfo().maintained) {
                        new ConfirmDialog(source,
                                new AbsDialog.DialogBuilder()
                                        .setTitle(ResourceHelper.getStringId("m4399_pay_card_phone_state_maintained"))
                                        .setPositiveButton(ResourceHelper.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }), order.getChannelInfo().maintainMessage)
                                .show();
                    } else {
                        MaintenanceChannel.super.submit(source, container, order, callback);
                    }
                }
            };
        }
    }
}
