/*
 * LinearLayout that clips its content to rounded top corners. The radius is 8dp in portrait or 4dp
 * in landscape, chosen once at construction. On Lollipop and later, onDraw installs an outline
 * provider and clips to the outline. On older versions it clips the canvas to a path built from
 * cornerRadii and the size saved in onMeasure. setClipDisabled skips clipping on later draws.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResourceHelper;

public class CornerLinearLayout extends LinearLayout {

    /**
     * Four x,y pairs in the order top-left, top-right, bottom-right, bottom-left, as
     * Path.addRoundRect reads them.
     */
    private final float[] cornerRadii = {
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
    };
    private final boolean portrait;
    private final int radius;
    private int measuredWidth;
    private int measuredHeight;
    private boolean clipDisabled;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // For example, at density 2.0 this gives 16px in portrait and 8px in landscape.
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, portrait ? 8 : 4,
                ResourceHelper.resources().getDisplayMetrics());
        // Portrait rounds both top corners; landscape rounds only the top-right one.
        setCornerRadii(portrait ? radius : 0f, radius, 0, 0);
    }

    private void setCornerRadii(float topLeft, float topRight, float bottomRight,
                                float bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topLeft;

        cornerRadii[2] = topRight;
        cornerRadii[3] = topRight;

        // The bottom-right pair is always zero whatever bottomRight holds.
        cornerRadii[4] = 0f;
        cornerRadii[5] = 0f;

        cornerRadii[6] = bottomLeft;
        cornerRadii[7] = bottomLeft;
    }

    public void setClipDisabled(boolean disabled) {
        clipDisabled = disabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!clipDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The rect reaches radius past the bottom edge so the bottom corners fall
                        // outside the view; in landscape it also starts radius left of the view,
                        // hiding the left corners. For example, with radius 8 this gives (-8, 0,
                        // w, h+8).
                        outline.setRoundRect(portrait ? 0 : -radius, 0,
                                view.getWidth(), view.getHeight() + radius, radius);
                    }
                });
                setClipToOutline(true);
            } else {
                // The path's top follows scrollY so the clip stays on the visible area when
                // scrolled.
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                final Path path = new Path();
                path.addRoundRect(new RectF(0, scrollY, scrollX + measuredWidth,
                        scrollY + measuredHeight), cornerRadii, Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Saved for the pre-Lollipop clip path, which onDraw builds from these values.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }
}
