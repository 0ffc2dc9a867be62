/*
 * Shows one group of saved drafts as short times with a delete icon, picking that group from a
 * list of lists given at construction. Nothing is shown until setItems chooses a group by index.
 * That group then backs getCount, getItem and getFormId, and getIndex maps it back to its index in
 * the collection. Delete taps report the row position inside the current group, not a position
 * across all groups.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CustomDraftsListTimeAdapter extends BaseAdapter
{
    private Context context;
    private CustomDraftsListInterface listener;
    /**
     * One inner list per group; its order defines the indexes that setItems accepts.
     */
    private ArrayList<ArrayList<SavedFormDataItem>> timesCollection;
    /**
     * Null until setItems runs; getCount reports 0 in that state, so the list view never asks
     * getView for a row.
     */
    private ArrayList<SavedFormDataItem> items;
    private DateTimeFormatter timeFormatter;

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int index = (int) view.getTag();
            listener.deleteItem(index);
        }
    };

    public CustomDraftsListTimeAdapter(Context context, CustomDraftsListInterface listener, ArrayList<ArrayList<SavedFormDataItem>> timesCollection)
    {
        this.context = context;
        this.listener = listener;
        this.timesCollection = timesCollection;
        timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
    }

    @Override
    public int getCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }

    public long getFormId(int position)
    {
        // Gives the draft's form id rather than the row position, for callers that need the form
        // behind a row.
        return items.get(position).getFormId();
    }

    public int getIndex()
    {
        // indexOf matches by equals, and ArrayList equality compares contents, so a group equal to
        // an earlier one yields the earlier index.
        return timesCollection.indexOf(items);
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
            view = inflater.inflate(R.layout.list_row_draft, null);
            holder.text = (TextView) view.findViewById(R.id.list_row_draft_text);
            holder.icon = (ImageView) view.findViewById(R.id.list_row_draft_icon);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        SavedFormDataItem item = items.get(position);
        if (item != null)
        {
            // The tag is refreshed on every bind so a recycled icon reports its current row, e.g.
            // a view first used for row 0 and reused for row 5 now reports 5.
            holder.icon.setOnClickListener(onClickListener);
            holder.icon.setTag(position);

            DateTime dateTime = new DateTime(item.getTimestamp());
            holder.text.setText(timeFormatter.print(dateTime));
        }

        return view;
    }

    public void setItems(int position)
    {
        // Swaps the backing reference to the chosen group; an index outside the collection throws
        // IndexOutOfBoundsException from get.
        items = timesCollection.get(position);

        notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        private TextView text;
        private ImageView icon;
    }
}
