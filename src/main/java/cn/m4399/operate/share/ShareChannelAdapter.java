package cn.m4399.operate.share;

import android.widget.GridView;

import cn.m4399.operate.ViewHolderAdapter;

import java.util.ArrayList;

/**
 * The channels of one grid of the share sheet.
 */
class ShareChannelAdapter extends ViewHolderAdapter<ShareModel.ItemEntity> {

    /**
     * Each cell of the grid is a ShareChannelItem built from the layout.
     */
    ShareChannelAdapter(GridView grid, ArrayList<ShareModel.ItemEntity> items,
                        Class<ShareChannelItem> holderClass, int layout) {
        super(grid, items, holderClass, layout);
    }
}
