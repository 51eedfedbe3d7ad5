package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResourceHelper;

/**
 * The dash line view, drawing a vertical or horizontal line only.
 */
public class DashLineView extends View {

    private static final String horizontalTag = "h";

    private final boolean horizontal;
    private final Paint paint;
    private final Path path;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Tag format: orientation, color, dash length, gap length
        String[] config = ((String) getTag()).replaceAll("\\s*", "").split(",");

        // Read and parse configs
        horizontal = horizontalTag.equalsIgnoreCase(config[0]);

        // Initialize paint and path
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(config[1]));
        paint.setStyle(Paint.Style.STROKE);
        // The dash and gap lengths must be integers in dp.
        float dashLength = ResourceHelper.dpToPx(Integer.parseInt(config[2]));
        float gapLength = ResourceHelper.dpToPx(Integer.parseInt(config[3]));
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength, gapLength}, 0));
        path = new Path();
    }

    private int parseColor(String value) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            e.printStackTrace();

            // Override it with transparent color if there is any exception raised.
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        path.reset();

        if (horizontal) {
            // The stroke is as thick as the view and runs along its middle.
            paint.setStrokeWidth(height);
            path.moveTo(0, height >> 1);
            path.lineTo(width, height >> 1);
        } else {
            paint.setStrokeWidth(width);
            path.moveTo(width >> 1, 0);
            path.lineTo(width >> 1, height);
        }

        canvas.drawPath(path, paint);
    }
}
