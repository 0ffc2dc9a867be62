/*
 * Shows submission history entries as rows, each with an optional masked employee number, the
 * creation time as a short date-time, and a "Pending" label for entries not yet finished. The list
 * starts empty, and updateItems fills or replaces it, keeping the given list and triggering a
 * rebind. For each row, getView reads the first field value of a FormExtraInfo attachment and
 * masks all but its last three characters. It hides the label when the status is Completed or
 * Failed.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.List;

import org.joda.time.format.DateTimeFormatter;

public class CustomDriverPunchLandingAdapter extends BaseAdapter
{
    private Context context;
    private List<SubmissionHistoryItem> items;
    private DateTimeFormatter dateTimeFormat;

    public CustomDriverPunchLandingAdapter(Context context)
    {
        this.context = context;
        dateTimeFormat = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
    }

    /**
     * Replaces every character except the last three with an asterisk, e.g. "1234567" becomes
     * "****567"; text of three characters or fewer comes back unchanged. getView only passes
     * non-empty text, since length() is called with no null check.
     */
    private String maskEmployeeNumber(final String employeeNumber)
    {
        String returnString = employeeNumber;
        int length = employeeNumber.length();

        if (length > 3)
        {
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++)
            {
                // Position i is masked while it lies before length - 3; for length 7, that covers
                // i from 0 to 3.
                if (i < length - 3)
                {
                    sb.append('*');
                }
                else
                {
                    sb.append(employeeNumber.charAt(i));
                }
            }

            returnString = sb.toString();
        }

        return returnString;
    }

    @Override
    public int getCount()
    {

        // Until updateItems runs, items is null, and reporting 0 keeps the list view from calling
        // getView.
        if (items == null)
            return 0;

        return items.size();
    }

    public long getFormId(int position)
    {
        // Returns the submission's own id rather than the row position.
        return items.get(position).getId();
    }

    public int getIndex()
    {
        return items.indexOf(items);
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
            view = inflater.inflate(R.layout.list_row_driver_punch, null);
            holder.employeeNumber = (TextView) view.findViewById(R.id.list_row_driver_punch_employee_number);
            holder.timestamp = (TextView) view.findViewById(R.id.list_row_driver_punch_timestamp);
            holder.status = (TextView) view.findViewById(R.id.list_row_driver_punch_status);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        SubmissionHistoryItem item = items.get(position);
        if (item != null)
        {
            // Hidden first so a recycled row does not keep a previous entry's number; it is shown
            // again only when a non-empty first field value exists.
            holder.employeeNumber.setVisibility(View.GONE);

            // Only FormExtraInfo attachments carry the value used here; any other type leaves the
            // number hidden.
            if (item.getExtraInfo() != null && item.getExtraInfo() instanceof FormExtraInfo)
            {
                FormExtraInfo extraInfo = (FormExtraInfo) item.getExtraInfo();
                if (!TextUtils.isEmpty(extraInfo.getFirstFieldValue()))
                {
                    holder.employeeNumber.setText(maskEmployeeNumber(extraInfo.getFirstFieldValue()));
                    holder.employeeNumber.setVisibility(View.VISIBLE);
                }
            }

            holder.timestamp.setText(dateTimeFormat.print(item.getCreatedTimestamp()));

            // The status is compared with exact strings, so any other value, including different
            // casing, shows "Pending"; getStatus() must not be null, because equals is called on
            // it.
            if (item.getStatus().equals("Completed") || item.getStatus().equals("Failed"))
            {
                holder.status.setVisibility(View.GONE);
            }
            else
            {
                holder.status.setText("Pending");
                holder.status.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Stores the caller's list reference and rebinds the visible rows; passing null empties the
     * display through getCount.
     */
    public void updateItems(List<SubmissionHistoryItem> items)
    {
        this.items = items;

        notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        private TextView employeeNumber;
        private TextView timestamp;
        private TextView status;
    }
}
