package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

/**
 * An item shown as a chip of a {@link ChipGroup}.
 */
public interface ChipItem {
    /**
     * Show the item in the chip and set it as the chip's tag, where the group reads the
     * selection from.
     */
    void bind(View chip);
}
