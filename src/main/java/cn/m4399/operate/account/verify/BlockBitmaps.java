package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;

/**
 * A slider captcha's pictures: the background with the gap, and the block, a strip as tall as
 * the background that holds the piece at the gap's height.
 */
public class BlockBitmaps {
    public Bitmap background;
    /**
     * As tall as the background, so drawing both from the same top lines the piece up with the
     * gap.
     */
    public Bitmap block;

    /**
     * @param background The background with the gap.
     * @param block      The block strip.
     */
    public BlockBitmaps(Bitmap background, Bitmap block) {
        this.background = background;
        this.block = block;
    }
}
