/*
 * A ScrollView whose height is capped by a dimension resource, by default the notice dialog scroll
 * height.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.support.ResourceHelper;

public class MaxHeightScrollView extends ScrollView {

    private int maxHeight = getResources()
            .getDimensionPixelOffset(ResourceHelper.dimenId("m4399_ope_notice_dialog_scroll_height"));

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive cap replaces the parent's height spec with AT_MOST the cap. A parent offering
        // 800 px with a 300 px cap therefore measures at most 300 px, while zero or less keeps the
        // parent's spec.
        int vSpec = maxHeight > 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, vSpec);
    }

    /**
     * Takes a dimension resource id, not a pixel value, and resolves it at once; the new cap
     * applies from the next measure.
     */
    public void setMaxHeight(int resId) {
        maxHeight = getResources().getDimensionPixelOffset(resId);
    }
}
