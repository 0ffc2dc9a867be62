/*
 * Lists page names in single-text rows and shades the selected one. Selection is tracked two ways.
 * selectedPosition drives the shading whenever getView binds a row. selectedView holds the last
 * shaded view, so setSelectedItem can move the shade at once without a full rebind, then record
 * the position so that later binds agree.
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

public class CustomFormPageListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * The last view given the shade, by either getView or setSelectedItem; it is reset to
     * transparent when another view takes the selection.
     */
    private View selectedView;
    private int selectedPosition;
    private ArrayList<String> items;

    public CustomFormPageListAdapter(Context context, int selectedPosition, ArrayList<String> items)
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

        // Shading is reapplied on every bind, since row views are recycled. Later changes go
        // through setSelectedItem.
        if (position == selectedPosition)
        {
            holder.text.setBackgroundResource(R.color.black_20);
            // Recorded here so a later setSelectedItem can clear this exact view even if the user
            // never tapped it.
            selectedView = holder.text;
        }
        else
        {
            // Transparent is set explicitly so a recycled row loses any shade from its earlier
            // position.
            holder.text.setBackgroundResource(R.color.transparent);
        }

        String item = (String) getItem(position);
        if (item != null)
        {
            holder.text.setText(item);
        }

        return view;
    }

    /**
     * Tapping row 2 while row 0 is shaded clears row 0's view and shades the tapped view at once;
     * with a null view, only the index changes, and visible rows keep their shading until they
     * rebind.
     */
    public void setSelectedItem(View view, int position)
    {
        if (view != null)
        {
            if (selectedView != null)
            {
                selectedView.setBackgroundResource(R.color.transparent);
            }
            view.setBackgroundResource(R.color.black_20);
            selectedView = view;
        }

        selectedPosition = position;
    }

    private static class ViewHolder
    {
        private TextView text;
    }
}
