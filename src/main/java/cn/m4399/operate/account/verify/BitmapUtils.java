package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap helpers of the slider captcha. Each returns a new bitmap and recycles the one it is
 * given.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Scale to {@code height}, keeping the aspect ratio.
     */
    public static Bitmap scaleToHeight(Bitmap source, int height) {
        // Integer maths: 300x150 scaled to height 100 gives 200 wide. Math.max keeps a very tall
        // source from giving width 0, which createScaledBitmap rejects.
        int width = Math.max(1, source.getWidth() * height / source.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can return the source itself when nothing changes; recycling it then
        // would return a dead bitmap.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    /**
     * Round the corners with {@code radius} pixels.
     */
    public static Bitmap roundCorners(Bitmap source, float radius) {
        Bitmap rounded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(
                new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        // The source is drawn into the new bitmap by now, so recycling it loses nothing.
        source.recycle();
        return rounded;
    }
}
