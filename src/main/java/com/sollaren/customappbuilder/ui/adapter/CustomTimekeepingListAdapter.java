/*
 * Shows timekeeping events in a ListView, each row giving the event's date, its status, a clock-in
 * line with the time, and a total duration as hours and minutes. The two formatters and the
 * resources are fetched once in the constructor and shared by all rows. Rows are recycled through
 * a ViewHolder kept in the view tag. updateEvents replaces the backing list that getCount and
 * getView read.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormatter;

public class CustomTimekeepingListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<TimekeepingEvent> events;
    /**
     * timeFormat gives the clock-in time and dateFormat the row's date; both print the same event
     * timestamp.
     */
    private DateTimeFormatter timeFormat, dateFormat;
    private Resources res;

    public CustomTimekeepingListAdapter(Context con, ArrayList<TimekeepingEvent> events) {
        this.context = con;
        this.events = events;
        res = context.getResources();

        timeFormat = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(con);
        dateFormat = DateTimeFormatHelper.INSTANCE.getFullDateFormatter(con);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {

            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.list_row_timekeeping, null);

            holder.layout = (RelativeLayout)view.findViewById(R.id.timekeeping_list_row);
            holder.date = (TextView)view.findViewById(R.id.timekeeping_list_row_date);
            holder.status = (TextView)view.findViewById(R.id.timekeeping_list_row_status);
            holder.event = (TextView)view.findViewById(R.id.timekeeping_list_row_event);
            holder.total = (TextView)view.findViewById(R.id.timekeeping_list_row_total);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        TimekeepingEvent item = (TimekeepingEvent)getItem(position);

        if (item != null) {
            // Date and clock-in time both come from the event's single timestamp.
            holder.date.setText(dateFormat.print(item.getTimestamp()));
            holder.status.setText(item.getStatus());

            // One builder is reused for both the event text and the total text, and it is emptied
            // between them.
            StringBuilder builder = new StringBuilder();
            builder.append(res.getString(R.string.clock_in));
            builder.append(" ");
            builder.append(timeFormat.print(item.getTimestamp()));

            holder.event.setText(builder.toString());

            long duration = item.getDuration();
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            // Whole hours come off first so the minutes stay below 60: 5,400,000 ms gives 1 hour
            // and then 30 minutes.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - (hours * 60 * 60 * 1000));

            builder.delete(0, builder.length());

            builder.append(res.getString(R.string.total));
            builder.append(" ");
            builder.append(hours);
            builder.append(":");
            // Minutes are zero-padded to two digits, so 1 hour 5 minutes prints as "1:05"; hours
            // are neither padded nor capped, so 26 hours shows as 26.
            builder.append(String.format("%02d", minutes));

            holder.total.setText(builder.toString());
        }

        return view;
    }

    /**
     * Only the stored reference changes; rows pick up the new list the next time the adapter is
     * asked for counts or views.
     */
    public void updateEvents(ArrayList<TimekeepingEvent> events) {
        this.events = events;
    }

    private static class ViewHolder {
        private RelativeLayout layout;
        private TextView date, status, event, total;
    }
}
