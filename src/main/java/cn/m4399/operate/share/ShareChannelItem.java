/*
 * Holds one share-channel cell. bindViews caches the cell's icon and name views. bindData then
 * fills them from an ItemEntity's icon resource and name, so it relies on bindViews having run
 * first, since both fields start null.
 */
package cn.m4399.operate.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.ResourceHelper;

/**
 * One channel of the share sheet: its icon and name.
 */
class ShareChannelItem extends ItemHolder<ShareModel.ItemEntity> {

    private ImageView icon;
    private TextView name;

    @Override
    protected void bindViews(View root) {
        icon = (ImageView) root.findViewById(ResourceHelper.getId("m4399_ope_id_iv_share_icon"));
        name = (TextView) root.findViewById(ResourceHelper.getId("m4399_ope_id_tv_share_name"));
    }

    @Override
    protected void bindData(int position, ShareModel.ItemEntity item) {
        icon.setImageResource(item.icon);
        name.setText(item.name);
    }
}
