/*
 * Backs a ListView with a list of arbitrary objects, showing each item's toString in a single-text
 * row and tinting at most one row as selected. Rows are inflated from list_row once and then
 * recycled through a ViewHolder kept in the view tag. setSelectedIndex changes the selection state
 * that getView reads, then redraws the list.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.att.workforcemanager.R;

import java.util.List;

public class CustomSimpleListAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> items;
    /**
     * Position of the highlighted row; -1 means no row is highlighted.
     */
    private int selectedIndex;
    private int selectedColor;

    public CustomSimpleListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        selectedIndex = -1;
        selectedColor = context.getResources().getColor(R.color.icon_blue);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {

            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.list_row, null);

            holder.text = (TextView)view.findViewById(R.id.list_row_text);

            // Caching the holder in the tag lets recycled rows skip findViewById on later calls.
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        // highlight the selected row, all other rows get a transparent background
        holder.text.setBackgroundColor(selectedIndex != -1
                && position == selectedIndex ? selectedColor : Color.TRANSPARENT);

        T item = getItem(position);

        // A null item gets its background set but no text.
        if (item != null) {
            holder.text.setText(item.toString());
        }

        return view;
    }

    /**
     * Any index that matches no position, such as -1, clears the highlight; notifyDataSetChanged
     * makes visible rows redraw with the new colour.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView text;
    }
}
