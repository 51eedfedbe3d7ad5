/*
 * Trims the blank strip below the last visible line of text by shrinking the measured height.
 * onMeasure lets TextView measure first, then subtracts the gap that calculateExtraBottom finds
 * between the last visible line's bottom and its glyph descent. The two Rects are allocated once
 * by every constructor and are refilled on each measure pass.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义 TextView，实现去除文字底部 padding
 */
public class CalculateBottomTextView extends TextView {

    /**
     * Bounds of the last line within the max-lines limit, refilled by getLineBounds on each
     * measure.
     */
    private Rect visibleLineBounds;

    /**
     * Bounds of the last laid-out line, which can lie below the visible limit.
     */
    private Rect lastLineBounds;

    public CalculateBottomTextView(Context context) {
        super(context);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }


    private int calculateExtraBottom() {
        // getMaxLines exists only from API 16, so older devices keep the full measured height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 0;
        }

        int extraBottom = 0;
        int lineCount = getLineCount();
        if (lineCount > 0) {
            int lastLineIndex = lineCount - 1;
            // With 5 laid-out lines and maxLines 3, visibleLastLineIndex is 2 and lastLineIndex is
            // 4.
            int visibleLineCount = Math.min(getMaxLines(), lineCount);
            int visibleLastLineIndex = visibleLineCount - 1;

            if (visibleLastLineIndex >= 0) {
                Layout layout = getLayout();

                int visibleLastBaseline = getLineBounds(visibleLastLineIndex, visibleLineBounds);
                getLineBounds(lastLineIndex, lastLineBounds);
                int visibleHeight = getMeasuredHeight();
                // 布局高度减去超出最大行数的那部分行高
                int maxVisibleHeight = layout.getHeight() - (lastLineBounds.bottom - visibleLineBounds.bottom);
                // The view is trimmed only when its measured height equals the visible text
                // height. Padding or a fixed height makes them differ, and extraBottom then stays
                // 0.
                if (visibleHeight == maxVisibleHeight) {
                    // The glyph bottom is baseline plus descent. A line bottom of 60 with baseline
                    // 50 and descent 7 gives extraBottom 3, which is the spacing below the glyphs.
                    int glyphBottom = visibleLastBaseline + layout.getPaint().getFontMetricsInt().descent;
                    extraBottom = visibleLineBounds.bottom - glyphBottom;
                }
            }
        }
        return extraBottom;
    }

    private void initRects() {
        visibleLineBounds = new Rect();
        lastLineBounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This must run after super.onMeasure, because calculateExtraBottom reads the measured
        // height and the layout that super produces.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - calculateExtraBottom());
    }
}
