package cn.m4399.operate.comment;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The comment prompt: fetches the game's {@link CommentEntity} for the current player, opens
 * {@link CommentDialogFragment} unless today's counters say no, asks the server whether the player
 * commented, and shows a postponed prompt again after the entity's cycle of play.
 */
public class CommentProvider {

    private static final String CONFIG_URL = "https://m.api.example/openapiv2/comment-config.html";
    private static final String CHECK_URL = "https://m.api.example/openapiv2/comment-check.html";

    /**
     * At most one postponed prompt at a time; postpone replaces it and release clears it.
     */
    private TimeMachine.RelativeConditionTask postponed;

    /**
     * Fetch the prompt for the game and the current player and open it over the activity, unless
     * the player said "do not prompt" today or {@code total_times} days in all, or used today's
     * {@code times} attempts.
     */
    public void show(final Activity activity) {
        UserModel user = AppConfigs.get().currentUser();
        HttpClient.request().url(CONFIG_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("uid", user.uid)
                .param("state", user.state)
                .param("device", AppConfigs.get().deviceInfo())
                .execute(CommentEntity.class, new ResultCallback<CommentEntity>() {
                    @Override
                    public void onResult(AlResult<CommentEntity> result) {
                        // A failed fetch is only logged. Nothing retries it.
                        if (!result.success()) {
                            Logger.warn("comment prompt: " + result.message());
                        } else if (shouldPrompt(result.data())) {
                            open(activity, result.data());
                        }
                    }
                });
    }

    /**
     * Ask the server whether the current player has commented on the game; a success means yes.
     */
    public void checkCommented(final ResultCallback<Void> callback) {
        UserModel user = AppConfigs.get().currentUser();
        HttpClient.request().url(CHECK_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("uid", user.uid)
                .param("state", user.state)
                .execute(Commented.class, new ResultCallback<Commented>() {
                    @Override
                    public void onResult(AlResult<Commented> result) {
                        // The result also fails when the server answers 200 but commented is
                        // false, since Commented requires true. The data is always null.
                        callback.onResult(new AlResult<Void>(result, null));
                    }
                });
    }

    /**
     * Show the prompt again, over the activity then in front, after {@code entity.cycle} minutes of
     * play, if today's counters still allow it. A later call replaces it.
     */
    public void postpone(final CommentEntity entity) {
        // The earlier task is dropped first, so only one listener sits on the time machine.
        release();
        // Minutes become seconds: a cycle of 5 gives 300. The long literal keeps a large cycle
        // from overflowing int.
        postponed = new TimeMachine.RelativeConditionTask(entity.cycle * 60L) {
            @Override
            public void onTick(boolean active, long baseOffset, long elapsed, long interval) {
                // Only ticks with active true add their interval, so the wait counts active time,
                // not wall time.
                if (active) {
                    activeSecs += interval;
                }
                if (activeSecs >= threshold) {
                    // Released before opening, so the task fires once.
                    release();
                    if (shouldPrompt(entity)) {
                        // This is the activity in front when the time is up, not when the prompt
                        // was postponed. open skips it if it is not alive.
                        open(AppConfigs.get().currentActivity(), entity);
                    }
                }
            }
        };
        AppConfigs.get().getTimeMachine().addTimeListener(postponed);
    }

    /**
     * Drop the postponed prompt, if any.
     */
    public void release() {
        if (postponed != null) {
            AppConfigs.get().getTimeMachine().removeTimeListener(postponed);
            postponed = null;
        }
    }

    private static void open(Activity activity, CommentEntity entity) {
        if (!Activities.isAlive(activity)) {
            return;
        }
        AbsActivity.builder(activity, OperateActivity.class)
                .setEntryFragment(CommentDialogFragment.class)
                .setTheme(ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent"))
                .setSerializable(CommentDialogFragment.keyCommentEntity, entity)
                .start();
    }

    /**
     * The counters are "yyyy-MM-dd,count", as CommentDialogFragment writes them.
     */
    static boolean shouldPrompt(CommentEntity entity) {
        // The date uses the default time zone and locale, so "today" turns at local midnight. It
        // must match what CommentDialogFragment writes.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String notPrompt = SharedPrefs.getString(CommentDialogFragment.keyNotPromptTimes, "");
        if (!TextUtils.isEmpty(notPrompt)) {
            // Each counter must be "date,count". A record without a comma or with a non-numeric
            // count throws here.
            String[] record = notPrompt.split(",");
            // "Do not prompt" blocks for the rest of that day. It blocks for good once its count
            // reaches total_times: a count of 3 with total_times 3 stops it.
            if (record[0].equals(today) || Integer.parseInt(record[1]) >= entity.totalTimes) {
                return false;
            }
        }
        String attempts = SharedPrefs.getString(CommentDialogFragment.keyExperienceAgainTimes, "");
        if (!TextUtils.isEmpty(attempts)) {
            String[] record = attempts.split(",");
            // A record from an earlier day allows the prompt. Today's allows it only while the
            // count is below times: 2 with times 3 prompts, 3 does not.
            return !record[0].equals(today) || Integer.parseInt(record[1]) < entity.times;
        }
        // With no records at all, the prompt shows.
        return true;
    }

    /**
     * The answer to "has the player commented": {@code {"code":200,"result":{"commented":true}}}.
     */
    private static class Commented implements ResponseParser {
        @Override
        public boolean isSuccess(int status, JSONObject body) {
            // Success means "has commented". A 200 answer with commented false counts as a
            // failure.
            JSONObject result = body.optJSONObject("result");
            return status == 200 && result != null && result.optBoolean("commented");
        }

        /**
         * Nothing to read; isSuccess carries the whole answer.
         */
        @Override
        public void parse(JSONObject body) {
        }
    }
}
