/*
 * A custom slider for the block captcha. It draws a rounded track, a filled part up to the thumb,
 * a hint text and a thumb bitmap with a blurred shadow. Progress is kept in internal track pixels
 * and turned into caller units with the scale from setMax: input is divided by it and output
 * multiplied by it. Touches move the thumb only after a press on it, and the DragListener is told
 * of start, each change and end. While the progress animator runs, the state is settling, so the
 * filled part and thumb use the fail look.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.ResourceHelper;

public class BlockSeekBar extends View {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;
    private static final int STATE_SETTLING = 2;

    private final Bitmap thumbBitmap;
    private final Bitmap thumbPressedBitmap;
    private final Bitmap thumbFailBitmap;
    private final Bitmap thumbShadow;
    private final int thumbMargin;
    private final int layoutHeight;
    private final int activeColor;
    private final int failColor;
    private final int trackColor;
    private final int textColor;
    private final int thumbOffset;
    private final int thumbRadius;
    private final String tipText;

    private final Paint shadowPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator progressAnimator = ValueAnimator.ofInt();

    private boolean dragging = false;
    private int trackLength;
    private int progress = 0;
    private float scale = 1;
    private int state = STATE_IDLE;
    private boolean touchable = true;
    private DragListener listener;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // This gives the number of pixels per dp for the density-based sizes below.
        float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        thumbMargin = (int) (3 * density);

        TypedArray typed = context.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // This starts as the XML width in pixels and is reduced by both side margins further down.
        trackLength = typed.getDimensionPixelSize(0, -1);
        layoutHeight = typed.getDimensionPixelSize(1, -1);
        typed.recycle();

        activeColor = Color.parseColor("#54ba3d"); // green
        failColor = Color.parseColor("#ff6868"); // red
        trackColor = Color.parseColor("#dddddd"); // gray
        textColor = Color.parseColor("#999999"); // dark gray
        thumbRadius = (int) (9 * density);

        tipText = context.getString(ResourceHelper.stringId("m4399_ope_verify_seek_tip"));

        Drawable thumb = ContextCompat.getDrawable(context, ResourceHelper.drawableId("m4399_ope_block_captcha_bar_stop"));
        Drawable pressed = ContextCompat.getDrawable(context, ResourceHelper.drawableId("m4399_ope_block_captcha_bar_start"));
        Drawable failed = ContextCompat.getDrawable(context, ResourceHelper.drawableId("m4399_ope_block_captcha_bar_fail"));

        // This is half the thumb's side, so the thumb fills the height less the margins. For
        // example, height 40 and margin 3 give an offset of 17 and a 34 by 34 thumb.
        thumbOffset = layoutHeight / 2 - thumbMargin;
        int thumbWidth = thumbOffset * 2;

        thumbBitmap = drawToBitmap(thumb, thumbWidth, thumbWidth);
        // A missing pressed or fail drawable falls back to the normal thumb bitmap.
        thumbPressedBitmap = null == pressed ? thumbBitmap : drawToBitmap(pressed, thumbWidth, thumbWidth);
        thumbFailBitmap = null == failed ? thumbBitmap : drawToBitmap(failed, thumbWidth, thumbWidth);
        // The shadow is the thumb's alpha mask, drawn later with the blurred black paint.
        thumbShadow = thumbBitmap.extractAlpha();

        trackLength -= thumbMargin * 2;
        paint.setStrokeWidth(thumbRadius * 2);
        paint.setTextSize((float) (thumbRadius * 1.5));
        paint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setMaskFilter(new BlurMaskFilter(thumbMargin, BlurMaskFilter.Blur.SOLID));
        shadowPaint.setColor(0xff000000);
        // This view draws on a software layer so the blur mask filter on the shadow paint takes
        // effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Any frame of the animation sets the settling state, so resets are drawn in the
                // fail colour and with the fail thumb.
                state = STATE_SETTLING;
                progress = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_SETTLING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end callback also runs after cancel, so a jump or detach puts the state back
                // to idle.
                state = STATE_IDLE;
            }
        });
        progressAnimator.setDuration(300);
    }

    private static Bitmap drawToBitmap(Drawable target, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        target.setBounds(0, 0, width, height);
        target.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * This cancels any running animation, which also leaves the settling state, and then places
     * the thumb at once.
     */
    public void jumpToProgress(int progress) {
        progressAnimator.cancel();
        setProgress(progress);
    }

    public void animateToProgress(int progress) {
        progressAnimator.cancel();
        // The target is in caller units and is divided by the scale. The start is already
        // internal, so it is used as it is.
        progressAnimator.setIntValues(this.progress, (int) (progress / scale));
        progressAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        progressAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int y = (int) (getHeight() / 2f);
        canvas.save();
        // Everything is drawn shifted by the margin. The thumb's left edge sits at progress, and
        // the track runs from thumbOffset to trackLength minus thumbOffset.
        canvas.translate(thumbMargin, 0);

        paint.setColor(state == STATE_SETTLING ? failColor : activeColor);
        canvas.drawCircle(thumbOffset, y, thumbRadius, paint);
        canvas.drawLine(thumbOffset, y, thumbOffset + progress, y, paint);

        paint.setColor(trackColor);
        canvas.drawLine(thumbOffset + progress, y, trackLength - thumbOffset, y, paint);
        canvas.drawCircle(trackLength - thumbOffset, y, thumbRadius, paint);

        paint.setColor(textColor);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // This baseline puts the midpoint of the font's top and bottom on the view's vertical
        // centre.
        int textY = (int) ((getHeight() >> 1) - metrics.top / 2.0f - metrics.bottom / 2.0f);
        canvas.drawText(tipText, trackLength >> 1, textY, paint);

        Bitmap thumb = thumbBitmap;
        if (state == STATE_PRESSED) {
            thumb = thumbPressedBitmap;
        } else if (state == STATE_SETTLING) {
            thumb = thumbFailBitmap;
        }
        canvas.drawBitmap(thumbShadow, progress, y - thumbOffset, shadowPaint);
        canvas.drawBitmap(thumb, progress, y - thumbOffset, null);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }

        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        int width = getWidth();
        int y = (int) (getHeight() / 2f);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands inside the thumb's square at its current
                // position.
                if (touchX > progress + thumbMargin
                        && touchX < (progress + thumbOffset * 2) + thumbMargin
                        && ((touchY > y - thumbOffset) && touchY < (y + thumbOffset))) {
                    dragging = true;
                    state = STATE_PRESSED;
                    if (null != listener) {
                        listener.onDragStart();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves outside the reachable range are ignored, so the thumb stays at its last
                // valid spot. The listener gets the value in caller units.
                if (dragging
                        && touchX >= thumbOffset + thumbMargin
                        && touchX <= (width - thumbOffset - thumbMargin)) {
                    progress = touchX - thumbOffset - thumbMargin;
                    if (null != listener) {
                        listener.onProgressChanged((int) (progress * scale));
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onDragEnd fires only when a drag was started, but the state resets on every up
                // or cancel.
                if (dragging && null != listener) {
                    listener.onDragEnd();
                }
                dragging = false;
                state = STATE_IDLE;
                performClick();
                break;

            default:
                break;
        }
        // Returning true keeps move and up events coming after the down event.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // The scale maps internal pixels to caller units. For example, trackLength 600, height 40
        // and max 550 give a scale of 550/560, about 0.98. Call this before setProgress, because
        // the default scale is 1.
        scale = max / (float) (trackLength - layoutHeight);
    }

    public void setProgress(int progress) {
        this.progress = (int) (progress / scale);
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        // When this is false, onTouchEvent returns false and no drag can start.
        this.touchable = touchable;
    }

    public interface DragListener {
        void onDragStart();

        void onProgressChanged(int progress);

        void onDragEnd();
    }
}
