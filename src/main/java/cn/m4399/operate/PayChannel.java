package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.recharge.channel.inflate.ChannelInflater;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * A channel's page and behaviour: the layout and its filler, the confirm button's label and what
 * it does, the payer and the poller that asks for the order's state when the page comes back.
 * Subclasses set the protected fields; {@link #setChannel(String)} sets the payer and poller.
 */
public class PayChannel {

    /**
     * What the confirm button does on a channel's page.
     */
    public interface ChannelAction {
        /**
         * @param source    The page's activity.
         * @param container The page's root view.
         * @param order     The order being paid.
         * @param callback  Hears the pay result, when the action gives one.
         */
        void perform(AbsActivity source, View container, RechargeOrder order, ResultCallback<PayResultStatus> callback);
    }

    protected int layoutRes;
    protected ChannelInflater inflater;
    protected int buttonLabel;
    protected ChannelAction action;
    protected Payer payer;
    /**
     * Set only by setChannel, so it is null until that is called.
     */
    private PayStatusPoller statusPoller;

    /**
     * Bind the channel of this id. Every channel pays through the billing server, whose answer
     * tells the payer how the order is handed off, so all share one kind of payer and poller.
     */
    public void setChannel(String channel) {
        // Each call makes a new payer and poller, whose round count starts again at 0.
        payer = new Payer();
        statusPoller = new PayStatusPoller();
    }

    /** The page's layout. */
    public int getLayoutRes() {
        return layoutRes;
    }

    /** Fills the page's views. */
    public ChannelInflater getInflater() {
        return inflater;
    }

    /** The confirm button's label. */
    public int getButtonLabel() {
        return buttonLabel;
    }

    /** What the confirm button does. */
    public ChannelAction getAction() {
        return action;
    }

    /** Asks for the order's state when the page comes back, or null. */
    public PayStatusPoller getStatusPoller() {
        // This is null before setChannel has been called.
        return statusPoller;
    }
}
