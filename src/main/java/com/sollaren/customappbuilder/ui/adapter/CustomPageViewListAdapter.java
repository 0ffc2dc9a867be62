/*
 * Lists form pages by caption, highlighting a selected position and tinting pages whose visibility
 * is GONE. updateList removes a page or inserts it in page-number order, then moves the selection
 * to wherever the previously selected page now sits; setSelectedPage picks the position by page
 * number. The adapter keeps the caller's list itself, not a copy, so both sides see every change.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.view.PageView;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomPageViewListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PageView> items;
    /**
     * Index into items, starting at 0, not a page number.
     */
    private int selectedPosition;

    public CustomPageViewListAdapter(Context context, ArrayList<PageView> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the page number of the last item, or 0 when there are none.
     */
    public int getLastPageNumber() {
        if (items.size() > 0) {
            int position = items.size();
            return items.get(position - 1).getPageNumber();
        }

        return 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_form_toc, null);
            holder.text = (TextView) view.findViewById(R.id.list_row_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        PageView item = (PageView) getItem(position);

        if (item != null) {
            holder.text.setText(item.getPage().getCaption());
        }

        // The selected highlight wins over the hidden tint; resource 0 clears the background so a
        // recycled row loses any earlier color.
        if (position == selectedPosition) {
            holder.text.setBackgroundResource(R.color.toc_selected);
        } else if (item.getVisibility() == View.GONE) {
            holder.text.setBackgroundResource(R.color.toc_hidden);
        } else {
            holder.text.setBackgroundResource(0);
        }

        return view;
    }

    /**
     * Every item is checked, so if several share the page number the last one is selected; if none
     * match, the selection stays where it was.
     */
    public void setSelectedPage(int pageNumber) {
        int size = items.size();

        for (int i = 0; i < size; i++) {
            if (items.get(i).getPageNumber() == pageNumber) {
                selectedPosition = i;
            }
        }

        this.notifyDataSetChanged();
    }

    public void updateList(PageView pageView, boolean isVisible) {
        boolean isChanged = false;
        // The selected page is captured before the list changes so its new index can be found
        // afterwards.
        PageView selectedPage = selectedPosition >= 0 && selectedPosition < items.size()
                ? items.get(selectedPosition) : null;

        if (!isVisible) {
            // remove returns false when the page is not in the list, so nothing is redrawn.
            isChanged = items.remove(pageView);
        } else {
            if (!items.contains(pageView)) {
                isChanged = true;
                items.add(pageView);
                // After an insert the list is re-sorted by ascending page number.
                Collections.sort(items, new Comparator<Object>() {
                    public int compare(final Object object1, final Object object2) {
                        PageView left = (PageView) object1;
                        PageView right = (PageView) object2;
                        int x = left.getPageNumber();
                        int y = right.getPageNumber();
                        return x < y ? -1 : x == y ? 0 : 1;
                    }
                });
            }
        }

        if (isChanged) {
            // With pages 1, 2, 3 and page 2 selected at index 1, hiding page 1 leaves 2, 3 and
            // moves the selection to index 0. If the selected page itself was removed, indexOf
            // gives -1 and the old index is kept.
            int index = selectedPage != null ? items.indexOf(selectedPage) : -1;
            if (index >= 0) {
                selectedPosition = index;
            }
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        private TextView text;
    }
}
