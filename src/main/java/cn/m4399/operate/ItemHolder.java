package cn.m4399.operate;

import android.view.View;

/**
 * Holds the views of one row of a {@link ViewHolderAdapter} and fills them with an item. The
 * adapter creates it by reflection, so a subclass needs a no-arg constructor.
 *
 * @param <T> The item type.
 */
public abstract class ItemHolder<T> {

    /**
     * Look the row's views up, once per row view.
     */
    protected abstract void bindViews(View root);

    /**
     * Show the item at the position in the views found by {@link #bindViews(View)}.
     */
    protected abstract void bindData(int position, T item);
}
