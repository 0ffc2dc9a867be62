/*
 * Binds a list of saved form drafts to rows that show each draft's timestamp as a short date and
 * time, next to a delete icon. getView reuses row views through a ViewHolder kept in the view's
 * tag. It also stamps each icon with its row position, so that the one shared click listener can
 * pass that position to deleteItem on the callback. The adapter keeps the caller's list reference
 * and does not copy it.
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

public class CustomDraftsListAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<SavedFormDataItem> items;
    private CustomDraftsListInterface listener;
    private DateTimeFormatter dateTimeFormatter;

    /**
     * One listener serves every row; it reads the position that getView last stored in the icon's
     * tag, so tapping the third row's icon calls deleteItem(2).
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int index = (int) view.getTag();
            listener.deleteItem(index);
        }
    };

    public CustomDraftsListAdapter(Context context, ArrayList<SavedFormDataItem> items, CustomDraftsListInterface listener)
    {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // The formatter is fetched once, here, and reused for every row bind.
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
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
        // Row ids are just positions, so they shift whenever items are removed or inserted.
        return position;
    }

    public CustomDraftsListInterface getListener()
    {
        return listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup container)
    {
        ViewHolder holder;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();
            // Inflating with a null parent means the row layout's root layout params are not
            // applied.
            view = inflater.inflate(R.layout.list_row_draft, null);
            holder.text = (TextView) view.findViewById(R.id.list_row_draft_text);
            holder.icon = (ImageView) view.findViewById(R.id.list_row_draft_icon);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        SavedFormDataItem item = (SavedFormDataItem) getItem(position);
        if (item != null)
        {
            DateTime dateTime = new DateTime(item.getTimestamp());
            holder.text.setText(dateTimeFormatter.print(dateTime));
            // The tag is set on every bind because a recycled icon still carries the position of
            // the row it showed before.
            holder.icon.setTag(position);
            holder.icon.setOnClickListener(onClickListener);
        }

        return view;
    }

    private static class ViewHolder
    {
        private TextView text;
        private ImageView icon;
    }
}
