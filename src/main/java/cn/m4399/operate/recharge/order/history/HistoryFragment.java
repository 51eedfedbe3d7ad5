/*
 * Shows the user's payment records in a list that can be reloaded, with a short wait required
 * between reloads. Each onResume, and each tap on the navigation bar's right-hand tool, calls
 * refreshRecords. refreshRecords disables the refresh tool, which starts the RefreshCountdown,
 * hides the list, and asks the HistoryRepository for records; its callback toasts the number of
 * new records and then shows either the list or the empty state. RecordItemHolder fills each row
 * with a relative time, a shortened order id, the amount and a coloured state. HistoryTracker is
 * started in initViews and stopped in onDestroyView.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.ViewHolderAdapter;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayResultStatus;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.TextHelper;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Fragment for pay history.
 */
public class HistoryFragment extends OperateFragment {
    /**
     * Set in initViews; refreshRecords and showEmptyState both call into it.
     */
    RefreshCountdown countdown;

    private void showRecords(final HistoryRecord[] records) {
        // Show list
        setVisible(ResourceHelper.getIdRes("m4399_pay_history_container"), true);
        // Hide empty content
        setVisible(ResourceHelper.getIdRes("m4399_pay_history_empty_content"), false);
        // An empty array returns after showing the container and leaves the adapter as it was;
        // refreshRecords sends empty results to showEmptyState rather than here.
        if (records.length == 0) {
            return;
        }

        // The adapter gets a copy of the array as a list, while the long-press handler indexes the
        // original array; both keep the same order, so a row position maps to the same record.
        ArrayList<HistoryRecord> items = new ArrayList<HistoryRecord>(Arrays.asList(records));
        ListView lvRecords = rootView.findViewById(ResourceHelper.getIdRes("m4399_pay_history_record_list"));
        lvRecords.setAdapter(new ViewHolderAdapter<HistoryRecord>(lvRecords, items,
            RecordItemHolder.class, ResourceHelper.getLayoutRes("m4399_pay_history_record_item")));
        lvRecords.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Copy the full order id to clipboard
                TextHelper.copyToClipboard(records[position].orderId);
                ToastUtil.show(ResourceHelper.getStringRes("m4399_pay_history_editor_paste_toast"));
                // Returning false leaves the long press unconsumed.
                return false; // Continue to trigger long press event.
            }
        });
    }

    private void showEmptyState() {
        setVisible(ResourceHelper.getIdRes("m4399_pay_history_container"), false);
        setVisible(ResourceHelper.getIdRes("m4399_pay_history_empty_content"), true);
        countdown.hide();
    }

    private void refreshRecords() {
        final ProgressDialog progress = ProgressDialog.create(getActivity(),
            ResourceHelper.getStringRes("m4399_pay_history_refresh_process"));

        // Disable the refreshing action.
        countdown.setRefreshEnabled(false);

        final HistoryRepository repository = RechargeManager.getInstance().getHistoryRepository();

        // Hide the list before refreshing it
        setVisible(ResourceHelper.getIdRes("m4399_pay_history_container"), false);

        // Without a repository the page closes. The countdown already started at this point.
        if (repository == null) {
            progress.dismiss();
            finishActivity();
            return;
        }

        // Request records.
        repository.requestRecords(new HistoryRepository.RefreshCallback() {
            @Override
            public void onRefreshed(int newlyCount) {
                // A count of 0 gives the no-record message; any other count, for example 3, goes
                // into the result format string.
                ToastUtil.show(newlyCount == 0
                    ? ResourceHelper.getString(ResourceHelper.getStringRes("m4399_pay_history_refresh_no_record"))
                    : ResourceHelper.formatString(ResourceHelper.getStringRes("m4399_pay_history_refresh_result_fmt"), newlyCount));

                // Refresh the list.
                final HistoryRecord[] records = repository.getRecords();
                // What is shown depends only on what getRecords returns after the refresh, not on
                // newlyCount; an empty array switches the page to the empty state.
                if (records.length == 0) {
                    showEmptyState();
                } else {
                    showRecords(records);
                }

                progress.dismiss();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayoutRes("m4399_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        new NavBar(rootView)
            .setTitle(ResourceHelper.getStringRes("m4399_pay_history_title"))
            .setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            })
            .setRightAction(ResourceHelper.getLayoutRes("m4399_pay_history_fragment_tools"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshRecords();
                    }
                });

        HistoryTracker.start();

        // Countdown to be able to refresh again.
        countdown = new RefreshCountdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HistoryTracker.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the records, which also restarts the refresh wait.
        refreshRecords();
    }

    /**
     * Counts down {@link #COUNTDOWN_SECONDS} seconds before refreshing is enabled again.
     */
    private class RefreshCountdown {
        private static final int MSG_TICK = 0;
        private static final int COUNTDOWN_SECONDS = 5;
        private static final int TICK_DELAY_MS = 1000;

        private int remainSeconds;

        private final TextView refreshView;
        private final Handler handler;

        RefreshCountdown() {
            remainSeconds = 0;
            // The Handler is built without a Looper argument, so it binds to the Looper of the
            // thread that creates the countdown.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_TICK:
                        // Each tick shows remainSeconds and then decrements it. Starting from 5,
                        // the text reads 5, 4, 3, 2, 1 one second apart, and the tick that finds 0
                        // enables refreshing again, about five seconds after the start.
                        if (remainSeconds > 0) {
                            RefreshCountdown.this.refreshView.setText(ResourceHelper.formatString(
                                ResourceHelper.getStringRes("m4399_pay_history_refresh_remain_time"),
                                remainSeconds));
                            remainSeconds -= 1;
                            RefreshCountdown.this.handler.sendEmptyMessageDelayed(MSG_TICK, TICK_DELAY_MS);
                        } else {
                            // When the count-down comes to the end, enable to refresh again.
                            setRefreshEnabled(true);
                        }
                        break;
                    }
                    return false;
                }
            });

            refreshView = findView(ResourceHelper.getIdRes("m4399_pay_history_tv_refresh"));
        }

        void hide() {
            refreshView.setVisibility(View.GONE);
        }

        void setRefreshEnabled(boolean enabled) {
            refreshView.setEnabled(enabled);
            if (enabled) {
                refreshView.setAlpha(1.0f);
                remainSeconds = 0;
                refreshView.setText(ResourceHelper.getStringRes("m4399_pay_history_refresh"));
            } else {
                refreshView.setAlpha(0.5f);
                remainSeconds = COUNTDOWN_SECONDS;
                // Any pending tick is removed before a new one is sent, so disabling again
                // restarts the count instead of running two tick chains.
                handler.removeMessages(MSG_TICK);
                handler.sendEmptyMessage(MSG_TICK);
            }
        }
    }

    /**
     * Item holder to hold UI views of {@link HistoryRecord}.
     */
    public static class RecordItemHolder extends ItemHolder<HistoryRecord> {
        private static final long DAY_MILLIS = 86400000L;

        private TextView createTimeView;
        private TextView orderIdView;
        private TextView payableView;
        private TextView stateView;

        /**
         * Subtracts the time elapsed today from now: at 14:30:05 that is (14*3600+30*60+5)*1000 =
         * 52,205,000 ms. The largest value, 86,399,000, fits in an int. The current second's
         * milliseconds are not subtracted.
         */
        private long todayStartMillis() {
            Calendar calendar = Calendar.getInstance();
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.clear();

            int passed = (hours * 60 * 60 + minute * 60 + second) * 1000;
            return System.currentTimeMillis() - passed;
        }

        /**
         * millis must be a decimal string of epoch milliseconds; Long.parseLong throws on anything
         * else.
         */
        private String formatTime(String millis) {
            String formatName;
            long create = Long.parseLong(millis);
            long currentDayStart = todayStartMillis();
            long nextDayStart = currentDayStart + DAY_MILLIS;

            // Future date.
            if (create > nextDayStart) {
                formatName = "m4399_pay_history_time_fmt_after_today";
            } else if (create < nextDayStart && create >= currentDayStart) {
                // Today
                formatName = "m4399_pay_history_time_fmt_today";
            } else if (create < currentDayStart && create >= currentDayStart - DAY_MILLIS) {
                // Yesterday
                formatName = "m4399_pay_history_time_fmt_yesterday";
            } else {
                // Before yesterday.
                formatName = "m4399_pay_history_time_fmt_after_today";
            }

            return TextHelper.format(create,
                ResourceHelper.getString(ResourceHelper.getStringRes(formatName)));
        }

        @Override
        protected void bindData(int position, HistoryRecord record) {
            // Even positions get the grey colour resource and odd positions the platform white,
            // and all four cells share the row's colour, which gives striped rows.
            int background = (position % 2 == 0)
                ? ResourceHelper.getColorRes("m4399_ope_color_f1f1f1")
                : android.R.color.white;

            // Create time
            createTimeView.setText(formatTime(record.createTime));
            createTimeView.setBackgroundResource(background);

            // Order id
            orderIdView.setText(record.orderId.substring(4));
            orderIdView.setBackgroundResource(background);

            // Order amount.
            payableView.setText(String.valueOf(record.payable));
            payableView.setBackgroundResource(background);

            // Order state
            PayResultStatus status = new PayResultStatus(record.stateCode);
            stateView.setText(status.message);
            stateView.setBackgroundResource(background);
            stateView.setTextColor(ResourceHelper.getColor(status.color));
        }

        @Override
        protected void bindViews(View root) {
            createTimeView = root.findViewById(ResourceHelper.getIdRes("m4399_pay_history_tv_create"));
            orderIdView = root.findViewById(ResourceHelper.getIdRes("m4399_pay_history_tv_pid"));
            payableView = root.findViewById(ResourceHelper.getIdRes("m4399_pay_history_tv_payable"));
            stateView = root.findViewById(ResourceHelper.getIdRes("m4399_pay_history_tv_state"));
        }
    }
}
