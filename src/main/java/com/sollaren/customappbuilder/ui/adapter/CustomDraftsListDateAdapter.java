/*
 * Lists plain strings in single-text rows and shades one row, the one at selectedPosition, with a
 * translucent black background. setSelectedItem only changes that index and asks the list to
 * rebind. The shading therefore moves on the next getView pass, and no row views are touched
 * directly.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.att.workforcemanager.R;

import java.util.ArrayList;

public class CustomDraftsListDateAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Index of the shaded row; a value outside 0..getCount()-1, such as -1, leaves every row
     * unshaded.
     */
    private int selectedPosition;
    private ArrayList<String> items;

    public CustomDraftsListDateAdapter(Context context, int selectedPosition, ArrayList<String> items)
    {
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container)
    {
        ViewHolder holder;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_row, null);
            holder.text = (TextView) view.findViewById(R.id.list_row_text);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        String item = (String) getItem(position);
        if (item != null)
        {
            holder.text.setText(item);
        }

        // Both branches set a background because a recycled row may still carry the shade from the
        // row it showed before.
        if (position == selectedPosition)
        {
            holder.text.setBackgroundResource(R.color.black_20);
        }
        else
        {
            // 0 removes the background
            holder.text.setBackgroundResource(0);
        }

        return view;
    }

    /**
     * notifyDataSetChanged makes the visible rows rebind, so getView shades the new row and clears
     * the old one in the same pass.
     */
    public void setSelectedItem(View view, int position)
    {
        selectedPosition = position;

        notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        private TextView text;
    }
}
