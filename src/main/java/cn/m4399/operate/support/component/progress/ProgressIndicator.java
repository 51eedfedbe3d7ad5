/*
 * Draws an endless spinning arc in an ImageView. bind builds a SpinDrawable with the given colour
 * and a stroke of 2 or 4 dp, sets it as the view's image and starts it. The drawable then
 * reschedules itself about every 16 ms, advancing the arc's start angle each time, until stop
 * unschedules it.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.m4399.operate.support.ResourceHelper;

/**
 * Puts a spinning arc on an ImageView; clearing the view's drawable stops it.
 */
public final class ProgressIndicator {

    private static final int DEFAULT_COLOR = 0xFF54BA3D;

    private ProgressIndicator() {
    }

    /**
     * @param view  The view that shows the indicator.
     * @param color The arc's ARGB colour.
     * @param style 0 for a thin arc, 1 for a thick one.
     */
    public static void bind(ImageView view, int color, int style) {
        if (view != null) {
            // Any style other than 1 gives the thin 2 dp stroke. dpToPx rounds, so on a 3x screen
            // 4 dp becomes 12 px.
            SpinDrawable drawable = new SpinDrawable(color, ResourceHelper.dpToPx(style == 1 ? 4 : 2));
            view.setImageDrawable(drawable);
            // Starting must come after setImageDrawable. scheduleSelf posts through the drawable's
            // callback, which the view sets, so an earlier start would set running and schedule
            // nothing.
            drawable.start();
        }
    }

    public static void start(ImageView view, int color, int style) {
        bind(view, color, style);
    }

    public static void attach(ImageView view, int color, int style) {
        bind(view, color, style);
    }

    public static void start(ImageView view) {
        bind(view, DEFAULT_COLOR, 0);
    }

    private static class SpinDrawable extends Drawable implements Animatable, Runnable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private boolean running;
        private float angle;

        SpinDrawable(int color, int stroke) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The stroke is centred on the path, so the arc is inset by half the stroke to keep it
            // inside the bounds. A 12 px stroke insets 6 px on each side.
            float inset = paint.getStrokeWidth() / 2;
            arc.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            // The 270 degree sweep leaves a quarter-circle gap. angle is the start of the arc in
            // degrees, measured clockwise from three o'clock.
            canvas.drawArc(arc, angle, 270, false, paint);
        }

        @Override
        public void run() {
            // At 12 degrees per 16 ms frame, one turn takes 30 frames, about 0.48 s. The modulo
            // keeps angle below 360.
            angle = (angle + 12) % 360;
            invalidateSelf();
            // Rescheduling only while running lets stop end the loop even after a frame has
            // already run.
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + 16);
            }
        }

        @Override
        public void start() {
            // Without this guard, a second start would queue a second loop and double the speed.
            if (!running) {
                running = true;
                scheduleSelf(this, SystemClock.uptimeMillis() + 16);
            }
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
