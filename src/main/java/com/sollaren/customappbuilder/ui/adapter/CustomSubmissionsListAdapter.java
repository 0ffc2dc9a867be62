/*
 * Lists submission-history items in a plain ListView, one row per item, showing only its status
 * timestamp in the short date-time format. Rows come from the list_row layout and are recycled
 * through a ViewHolder stored in the view tag. The list passed in is stored by reference and read
 * directly as the backing data.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CustomSubmissionsListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SubmissionHistoryItem> items;
    private DateTimeFormatter dateTimeFormatter;

    public CustomSubmissionsListAdapter(Context con, ArrayList<SubmissionHistoryItem> items) {
        this.context = con;
        this.items = items;
        // The formatter is fetched once from the helper and reused for every row.
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(con);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions.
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

            // Caching the holder in the tag lets recycled rows skip findViewById.
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        SubmissionHistoryItem item = (SubmissionHistoryItem)getItem(position);

        if (item != null) {

            // The status timestamp is wrapped in a Joda DateTime before formatting; the created
            // timestamp is not shown in this list.
            DateTime time = new DateTime(item.getStatusTimestamp());

            holder.text.setText(dateTimeFormatter.print(time));
        }

        return view;
    }

    private static class ViewHolder {
        private TextView text;
    }
}
