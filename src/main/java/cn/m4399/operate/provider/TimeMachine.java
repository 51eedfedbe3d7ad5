/*
 * Tracks whether the app is in the foreground and sends periodic callbacks to registered time
 * listeners. start fires APP_DID_FINISH_LAUNCHING, marks the app active and schedules a one-thread
 * executor to run every interval seconds. Each run checks the foreground state off the main thread
 * and posts the result to a handler on the main looper. The handler compares that sample with the
 * last known state, sends a become-active or resign-active action when it has changed, and adds to
 * the accumulated offset. It then calls every time listener with the state, the offset, the
 * seconds since construction and the interval. Both listener lists are copy-on-write, so a
 * listener can remove itself during a tick.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.m4399.operate.support.FileOpener;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** 分发前后台的 ACTIVE 状态, 以及各个 Task 跳动的时间. */
public class TimeMachine {
    /**
     * Seconds between ticks. A state change adds interval / 2 using integer division, so an odd
     * interval such as 5 adds only 2.
     */
    private final long interval; // s
    /**
     * Seconds credited as active time. It is only changed by TickHandler on the main thread and is
     * never reset, even by stop.
     */
    private long timeOffset; // s
    private boolean active;
    /**
     * Taken from elapsedRealtime at construction. The elapsed value passed to listeners therefore
     * counts from creation, not from start, and is not affected by wall-clock changes.
     */
    private final long startTime; // ms
    private boolean started;

    private ScheduledFuture<?> tickFuture;
    private ScheduledExecutorService executor;
    private final CopyOnWriteArrayList<TimeListener> timeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

    private static final int MSG_TICK = 0xff;
    private final Handler handler = new Handler(Looper.getMainLooper(), new TickHandler());

    public interface ActionListener {
        void onAction(Action type);
    }

    public interface TimeListener {
        void onTick(boolean active, long baseOffset, long elapsed, long interval);
    }

    public enum Action {
        APP_DID_FINISH_LAUNCHING, APP_WILL_RESIGN_ACTIVE, APP_DID_BECOME_ACTIVE
    }

    /** 前（台）后（台）切换 */
    private void dispatchAction(Action action) {
        for (ActionListener l : actionListeners) {
            l.onAction(action);
        }
    }

    /** 触发，分发 Task */
    private void dispatchTick(boolean appActive) {
        // Integer division truncates: 2500 ms since construction gives an elapsed value of 2.
        long elapsed = (SystemClock.elapsedRealtime() - startTime) / 1000;
        for (TimeListener l : timeListeners) {
            l.onTick(appActive, timeOffset, elapsed, interval);
        }
    }

    public void stop() {
        // Ends the executor's thread too, and start can tick again.
        if (null != tickFuture) tickFuture.cancel(true);
        if (null != executor) executor.shutdownNow();
        started = false;
    }

    public void start(long initialDelay) {
        if (!started) {
            dispatchAction(Action.APP_DID_FINISH_LAUNCHING);
            // Because start marks the app active, the first tick reports a change only if the app
            // is sampled in the background.
            active = true;
            // 启动后台轮询
            executor = Executors.newScheduledThreadPool(1);
            // Both initialDelay and interval are in seconds. scheduleAtFixedRate throws
            // IllegalArgumentException if interval is zero or negative, so it must be positive.
            tickFuture = executor.scheduleAtFixedRate(new TickTask(), initialDelay, interval, TimeUnit.SECONDS);
            started = true;
        }
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void addTimeListener(TimeListener listener) {
        timeListeners.add(listener);
    }

    public void removeTimeListener(TimeListener listener) {
        timeListeners.remove(listener);
    }

    public boolean isActive() {
        return active;
    }

    public TimeMachine(long interval) {
        this.interval = interval;
        startTime = SystemClock.elapsedRealtime();
    }

    public void startImmediately() {
        start(0);
    }

    /** 触发检查是否已经前后台切换 */
    private class TickTask implements Runnable {
        /**
         * Runs on the executor thread. The foreground flag is boxed into msg.obj so that the
         * comparison and all listener calls happen on the main thread.
         */
        @Override
        public void run() {
            // 触发计时，由找状态 Now 消息对比检查
            handler.obtainMessage(MSG_TICK, FileOpener.isAppForeground()).sendToTarget();
        }
    }

    /** 触发器，计时 */
    private class TickHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler does not check msg.what; it relies on TickTask posting a Boolean in
            // every message it sends here.
            @SuppressWarnings("ConstantConditions")
            boolean now = (boolean) msg.obj;
            // 状态发生变化
            if (now != active) {
                // 补上半个时间片
                timeOffset += interval / 2;
                dispatchAction(now ? Action.APP_DID_BECOME_ACTIVE : Action.APP_WILL_RESIGN_ACTIVE);
                active = now;
            }
            // 累计真实存活时间
            else if (now) {
                timeOffset += interval;
            }
            // Listeners run after the offset is updated. With interval 60, a tick that stays
            // active adds 60, a switch in either direction adds 30, and a tick that stays in the
            // background adds nothing.
            dispatchTick(now);
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // on a plain Handler.
            return false;
        }
    }

    /**
     * Base for listeners that carry a threshold in seconds and an active-seconds count, which
     * starts at the given value or at 0. Subclasses implement onTick to update these and decide
     * when they are done.
     */
    public static abstract class RelativeConditionTask implements TimeListener {
        // 激活（模拟打开后台）后应该运行的总时间
        protected final long threshold;
        // s. 存活（模拟打开后台后持续 Active 的活动时间）
        protected long activeSecs;

        public RelativeConditionTask(long totalSecs) {
            this(totalSecs, 0);
        }

        public RelativeConditionTask(long totalSecs, long activeSecs) {
            threshold = totalSecs;
            this.activeSecs = activeSecs;
        }

        /**
         * Can be called from inside onTick: the copy-on-write list lets the running dispatch loop
         * finish over its own snapshot.
         */
        protected final void unregister() {
            AppConfigs.getInstance().getTimeMachine().removeTimeListener(this);
        }

        @Override
        public String toString() {
            // Locale.CHINA only fixes how the numbers are formatted. hashCode tells instances
            // apart in logs.
            return String.format(Locale.CHINA, "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]", hashCode(), threshold, activeSecs);
        }
    }

    /**
     * Like RelativeConditionTask, but without an active-seconds count; subclasses judge progress
     * only against threshold and the values passed to onTick.
     */
    public static abstract class AbsoluteConditionTask implements TimeListener {
        // 激活（模拟打开后台）后应该运行的总时间
        protected final long threshold;

        public AbsoluteConditionTask(long totalSecs) {
            threshold = totalSecs;
        }

        protected final void unregister() {
            AppConfigs.getInstance().getTimeMachine().removeTimeListener(this);
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]", hashCode(), threshold);
        }
    }

    /**
     * activeSecs starts at 0, and this base has no unregister or toString of its own.
     */
    public static abstract class ConditionTask implements TimeListener {
        // 激活（模拟打开后台）后应该运行的总时间
        protected final long threshold;
        // s. 存活（模拟打开后台后持续 Active 的活动时间）
        protected long activeSecs;

        public ConditionTask(long totalSecs) {
            threshold = totalSecs;
        }
    }
}
