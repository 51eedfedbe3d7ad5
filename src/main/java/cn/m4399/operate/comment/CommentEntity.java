package cn.m4399.operate.comment;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

/**
 * The comment prompt the server sets for a game, read from the {@code result} of its answer:
 * {@code {content, close_visible, buttons{top,negative,positive}{name}, times, total_times, cycle,
 * comment_success, un_comment}}.
 */
public class CommentEntity implements Serializable, ResponseParser {

    /**
     * The entity travels to CommentDialogFragment as a Serializable argument.
     */
    private static final long serialVersionUID = 1L;

    /** Whether the close icon shows. */
    public boolean closeVisible;
    /** The message, HTML; its links open through LinkRouter. */
    public String content = "";
    /** The button that opens the game's comments in the game box. */
    public ButtonEntity topButtonEntity = new ButtonEntity();
    /** The button that records "do not prompt". */
    public ButtonEntity negativeButtonEntity = new ButtonEntity();
    /** The button that closes and prompts again later. */
    public ButtonEntity positiveButtonEntity = new ButtonEntity();
    /** Comment attempts a day before the prompt stops for the day. */
    public int times;
    /** Days of "do not prompt" after which the prompt stops for good. */
    public int totalTimes;
    /** Minutes of play before a postponed prompt shows again; 0 shows it no more this run. */
    public int cycle;
    /** The toast once the player commented. */
    public String commentSuccess = "";
    /** The toast when the player came back without commenting. */
    public String unComment = "";

    /**
     * A button of the prompt; an empty name hides it.
     */
    public static class ButtonEntity implements Serializable {
        private static final long serialVersionUID = 1L;

        /** The button's text, HTML. */
        public String name = "";

        /**
         * The name stays empty, so a button absent from the answer is hidden.
         */
        ButtonEntity() {
        }

        ButtonEntity(JSONObject json) {
            // A missing button object leaves the name empty, which hides the button.
            if (json != null) {
                name = json.optString("name");
            }
        }
    }

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        // parse depends on this check, as it reads "result" without testing for null.
        return status == 200 && body.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject body) {
        JSONObject result = body.optJSONObject("result");
        content = result.optString("content");
        closeVisible = result.optBoolean("close_visible");
        JSONObject buttons = result.optJSONObject("buttons");
        // Without "buttons", the empty defaults stay and all three buttons are hidden. A key
        // missing inside "buttons" hides only that button.
        if (buttons != null) {
            topButtonEntity = new ButtonEntity(buttons.optJSONObject("top"));
            negativeButtonEntity = new ButtonEntity(buttons.optJSONObject("negative"));
            positiveButtonEntity = new ButtonEntity(buttons.optJSONObject("positive"));
        }
        times = result.optInt("times");
        // A missing total_times reads as 0. Any stored "do not prompt" record then stops the
        // prompt for good (see shouldPrompt).
        totalTimes = result.optInt("total_times");
        cycle = result.optInt("cycle");
        commentSuccess = result.optString("comment_success");
        unComment = result.optString("un_comment");
    }
}
