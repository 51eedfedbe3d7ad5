/*
 * Draws a 300-degree ring that turns while a captcha loads. A looping animator runs from 0 to 360
 * every 800 ms; each frame stores the angle and invalidates, and onDraw draws the arc from that
 * angle. Detaching cancels the animator so it stops with the view.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.support.ResourceHelper;

/**
 * The captcha's refresh button: an open ring that turns while a captcha loads.
 */
public class LoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator spin = ValueAnimator.ofFloat(0, 360);
    private final RectF ring = new RectF();
    /**
     * Degrees from 0 to 360, and 0 when stopped.
     */
    private float angle;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ResourceHelper.dpToPx(2));
        paint.setColor(Color.parseColor("#54ba3d"));
        spin.setDuration(800);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Start turning.
     */
    public void startLoading() {
        // Calling again while it turns does not restart the turn from 0.
        if (!spin.isRunning()) {
            spin.start();
        }
    }

    /**
     * Stop turning.
     */
    public void stopLoading() {
        spin.cancel();
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        spin.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inset is the stroke width plus a fifth of the shorter side. With a 50 px square and
        // a 4 px stroke it is 4 + 10 = 14, so the ring spans 14 to 36 and the stroke stays inside
        // the view.
        float inset = paint.getStrokeWidth() + Math.min(getWidth(), getHeight()) / 5f;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Android measures angles clockwise from three o'clock, so angle − 90 starts the arc at
        // twelve o'clock when angle is 0. The 300-degree sweep leaves a 60-degree gap.
        canvas.drawArc(ring, angle - 90, 300, false, paint);
    }
}
