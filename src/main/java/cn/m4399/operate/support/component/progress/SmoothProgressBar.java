package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Random;

/**
 * The progress bar, with animation.
 * <h3>How to use? </h3>
 * <ol>
 * <li>{@link #setMax(int) Set a max progress.}</li>
 * <li>{@link #changeProgress(int, boolean) Change the progress.}</li>
 * </ol>
 */
public class SmoothProgressBar extends ProgressBar {
    /**
     * Each unit of progress animates for this many milliseconds, so a jump of 40 takes 400 ms.
     */
    private static final int DURATION_PER_STEP = 10;

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Limits value to the range 0..max; a negative value becomes 0.
     */
    private static int clamp(int value, int max) {
        return value < 0 ? 0 : Math.min(value, max);
    }

    /**
     * Picks a value in [max - range, max), e.g. max 100 and range 20 give 80..99. range must be
     * positive, since Random.nextInt throws otherwise.
     */
    public void randomProgress(int range) {
        changeProgress(new Random().nextInt(range) + getMax() - range, false);
    }

    /**
     * Change to the target progress, with animation.
     *
     * @param value         The target progress.
     * @param hideWhenFinal If the progress are equal to the max, set the progress bar to hide.
     */
    @Keep
    public synchronized void changeProgress(final int value, boolean hideWhenFinal) {
        // Indeterminate bars have no progress to animate, so the call does nothing.
        if (isIndeterminate()) {
            return;
        }
        // Progress only moves forward: a target that clamps to the current value or below is
        // dropped, so a late lower report never rewinds the bar.
        int from = getProgress();
        // corner case
        if (clamp(value, getMax()) <= from) {
            // ignore
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", from, value);
        animator.setDuration(Math.abs(value - from) * DURATION_PER_STEP);

        if (hideWhenFinal) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hides only when the raw target equals max; a target above max clamps past
                    // the guard but never hides the bar.
                    if (value == getMax()) {
                        setVisibility(GONE);
                    }
                }
            });
        }
        animator.setInterpolator(getInterpolator());
        animator.start();
        // Sets the final value at once so getProgress() already reports the target while the
        // animation runs, and the next call starts from there.
        super.setProgress(value);
    }
}
