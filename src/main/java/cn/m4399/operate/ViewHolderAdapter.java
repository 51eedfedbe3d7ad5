package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.FragmentFactory;

import java.util.List;

/**
 * An adapter that shows each item of a list in a row of the given layout through an
 * {@link ItemHolder}, one holder per row view.
 *
 * @param <T> The item type.
 */
public class ViewHolderAdapter<T> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> items;
    private final Class<? extends ItemHolder<T>> holderClass;
    private final int layout;

    /**
     * @param listView    The list or grid that shows the rows.
     * @param items       The items.
     * @param holderClass The holder of a row, created by reflection.
     * @param layout      The row layout.
     */
    public ViewHolderAdapter(AbsListView listView, List<T> items,
                             Class<? extends ItemHolder<T>> holderClass, int layout) {
        this.inflater = LayoutInflater.from(listView.getContext());
        this.items = items;
        this.holderClass = holderClass;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        // The list is held as given, not copied. After changing it, call notifyDataSetChanged().
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list does.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is made only for a new row view. Recycled views keep their tag, so bindData
        // runs on every call and must reset all of the row's state.
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
            ItemHolder<T> holder = FragmentFactory.newInstance(holderClass);
            holder.bindViews(convertView);
            convertView.setTag(holder);
        }
        ((ItemHolder<T>) convertView.getTag()).bindData(position, getItem(position));
        return convertView;
    }
}
