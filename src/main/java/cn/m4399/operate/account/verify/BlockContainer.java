/*
 * An image view for a slide-to-fit captcha. It shows the background bitmap as its image and draws
 * the movable block bitmap on top at a horizontal offset. The offset is set directly while
 * dragging through dragTo, clamped between a base offset and a right edge, or animated back to
 * zero through resetOffset. Sizes come from the explicit layout_width and layout_height in XML,
 * not from measurement, and other views use them through getW and getH.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlockContainer extends ImageView {

    private BlockBitmaps blocks;
    private int offset;
    private int baseOffset;

    private final ValueAnimator offsetAnimator = ValueAnimator.ofInt();
    private final int layoutWidth;
    private final int layoutHeight;

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typed = context.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // These are pixel sizes from the XML attributes. When an attribute is absent the value
        // defaults to -1.
        layoutWidth = typed.getDimensionPixelSize(0, -1);
        layoutHeight = typed.getDimensionPixelSize(1, -1);
        typed.recycle();

        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        offsetAnimator.setDuration(300);
    }

    public void setBaseOffset(int base) {
        baseOffset = base;
    }

    public void resetOffset(final ResetListener listener) {
        // Old end listeners are removed before cancel, because cancel would otherwise fire a
        // previous reset callback. Only the newest listener runs, and the update listener from the
        // constructor stays.
        offsetAnimator.removeAllListeners();
        offsetAnimator.cancel();
        offsetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onReset();
                }
            }
        });
        // The block slides from its current offset back to 0 over 300 ms.
        offsetAnimator.setIntValues(offset, 0);
        offsetAnimator.start();
    }

    public void dragTo(int progress) {
        // the left edge of bar
        if (progress < baseOffset) {
            progress = baseOffset;
        } else {
            // The block may go no further than one twelfth of the width from the right. For
            // example, with width 600 and base 50 the right edge is 550, so progress 30 gives
            // offset 0 and progress 700 gives offset 500.
            int rightEdge = layoutWidth - (layoutWidth / 12);
            if (progress > rightEdge) {
                progress = rightEdge;
            }
        }

        offset = progress - baseOffset;
        invalidate();
    }

    public int getH() {
        return layoutHeight;
    }

    public int getOffset() {
        return offset;
    }

    public int getW() {
        return layoutWidth;
    }

    @Override
    protected void onDetachedFromWindow() {
        offsetAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setBlocks must have run before the first draw, because the block is drawn without a null
        // check.
        canvas.drawBitmap(blocks.block, offset, 0, null);
    }

    public void setBlocks(BlockBitmaps blocks) {
        // Recycle the bitmaps if set more than once.
        if (this.blocks != null) {
            // The previous pair is recycled, so callers must not use old bitmaps after passing in
            // new ones.
            this.blocks.block.recycle();
            this.blocks.background.recycle();
        }

        setImageBitmap(blocks.background);
        this.blocks = blocks;

        offset = 0;
        invalidate();
    }

    public interface ResetListener {
        void onReset();
    }
}
