/*
 * Feeds an ExpandableListView with submission-history items grouped by string key, with one group
 * header per key and one child row per item. Group order follows the iteration order of the map's
 * key set, copied into groupList, and every lookup turns a group position into a key there and
 * then into that key's list in the map. Child rows are filled by module type: Form, TimeKeeping,
 * Dispatching and FormRouting each set texts on up to five lines and show or hide lines and the
 * form indicator. updateMap swaps the map and rebuilds the key list together before redrawing.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CustomSubmissionHistoryListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Snapshot of the map's keys, in the map's iteration order; it has to be rebuilt whenever map
     * is replaced so positions keep resolving to current keys.
     */
    private ArrayList<String> groupList;
    private Map<String, List<SubmissionHistoryItem>> map;
    /**
     * Resource texts read once in the constructor; timekeepingHours is a format string later given
     * hours and minutes, and dispatch becomes a template of its own.
     */
    private String form, timekeeping,
            timekeepingHours, dispatch, transfer;
    private DateTimeFormatter dateTimeFormatter;
    /**
     * When true, line one (the item type text) is hidden on every row this adapter inflates.
     */
    private boolean hideItemType;

    public CustomSubmissionHistoryListAdapter(Context con, Map<String, List<SubmissionHistoryItem>> map,
                                              boolean hideItemType) {
        this.context = con;
        groupList = new ArrayList<>(map.keySet());
        this.map = map;
        this.hideItemType = hideItemType;

        Resources res = context.getResources();

        form = res.getString(R.string.form);
        timekeeping = res.getString(R.string.timekeeping);
        timekeepingHours = res.getString(R.string.net_hours);
        // Pre-builds a two-slot template: the dispatch and order texts followed by " %s #%s",
        // because the literal "%s" arguments are copied through unchanged. getChildView later
        // fills the slots with the item name and the job number.
        dispatch = String.format(Locale.US, "%s %s %s #%s", res.getString(R.string.dispatch), res.getString(R.string.order), "%s", "%s");
        transfer = res.getString(R.string.transfer);

        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(con);
    }

    private static class GroupViewHolder {
        private TextView title, count;
        private ImageView arrow;
    }

    private static class ChildViewHolder {
        private TextView line_one, line_two, line_three, line_four, line_five;
        private ImageView form_indicator;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions rather than values tied to items, so the list cannot track item
        // identity across data changes.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
        SubmissionHistoryItem child = (SubmissionHistoryItem) getChild(groupPosition, childPosition);
        ChildViewHolder holder;

        if (convertView == null) {
            holder = new ChildViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_row_submission_history, null);

            holder.line_one = (TextView)convertView.findViewById(R.id.submission_history_line_one);
            // The line is hidden only at inflation; hideItemType is fixed per adapter, so recycled
            // rows keep that state.
            if(hideItemType) {
                holder.line_one.setVisibility(View.GONE);
            }

            holder.line_two = (TextView)convertView.findViewById(R.id.submission_history_line_two);
            holder.line_three = (TextView)convertView.findViewById(R.id.submission_history_line_three);
            holder.line_four = (TextView)convertView.findViewById(R.id.submission_history_line_four);
            holder.line_five = (TextView)convertView.findViewById(R.id.submission_history_line_five);
            holder.form_indicator = (ImageView)convertView.findViewById(R.id.submission_history_form_indicator);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Rows are recycled, so each module branch explicitly sets the visibility of lines two,
        // three and five and of the indicator, replacing what an earlier row left behind. Line
        // four always gets the created timestamp. Module types other than these four set nothing.
        if (child != null) {
            DateTime time = new DateTime(child.getStatusTimestamp());

            if (child.getModuleType() == ModuleType.Form) {

                holder.line_one.setText(form);

                holder.line_two.setText(child.getName());

                holder.line_four.setText(dateTimeFormatter.print(child.getCreatedTimestamp()));

                holder.line_two.setVisibility(View.VISIBLE);
                holder.line_three.setVisibility(View.GONE);
                holder.line_five.setVisibility(View.GONE);

                // Form rows always show the form indicator.
                holder.form_indicator.setVisibility(View.VISIBLE);
            }  else if (child.getModuleType() == ModuleType.TimeKeeping) {

                holder.line_one.setText(timekeeping);

                holder.line_two.setText(child.getName());

                holder.line_four.setText(dateTimeFormatter.print(child.getCreatedTimestamp()));

                TimekeepingExtraInfo extra = null;

                if (child.getExtraInfo() != null) {
                    // The cast assumes a TimeKeeping item's extra info is a TimekeepingExtraInfo;
                    // any other type throws ClassCastException.
                    extra = (TimekeepingExtraInfo) child.getExtraInfo();
                }
                if (extra != null) {
                    // Net hours appear only for a root entry that is not a start event.
                    if (extra.isRoot() && !extra.isStart()) {
                        long duration = extra.getRootDuration();
                        long hours = TimeUnit.MILLISECONDS.toHours(duration);
                        // Subtracting the whole hours leaves the minute part: 5,400,000 ms gives 1
                        // hour, and the remaining 1,800,000 ms gives 30 minutes.
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - (hours * 60 * 60 * 1000));

                        // Both values are handed to the net-hours format string from resources.
                        String thours = String.format(Locale.US, timekeepingHours, hours, minutes);
                        holder.line_five.setText(thours);
                        holder.line_five.setVisibility(View.VISIBLE);
                    } else
                        holder.line_five.setVisibility(View.GONE);
                    // The indicator follows the extra's form-preview flag.
                    holder.form_indicator.setVisibility(extra.getHasFormPreview() ? View.VISIBLE : View.GONE);
                } else {
                    holder.line_five.setVisibility(View.GONE);
                    holder.form_indicator.setVisibility(View.GONE);
                }

                holder.line_two.setVisibility(View.VISIBLE);
                holder.line_three.setVisibility(View.GONE);
            }  else if (child.getModuleType() == ModuleType.Dispatching) {

                OrderExtraInfo extra = null;

                if (child.getExtraInfo() != null) {
                    // The cast assumes Dispatching items carry OrderExtraInfo.
                    extra = (OrderExtraInfo) child.getExtraInfo();
                }

                // Fills the dispatch template with the item name and the job number; with no extra
                // info the job slot is empty, leaving nothing after the '#'.
                String line_one = String.format(Locale.US, dispatch, child.getName(),
                        extra != null ? extra.getJobNumber() : "");

                holder.line_one.setText(line_one);

                // Customer name and status come from the order extra, so without it both lines are
                // hidden.
                if (extra != null) {
                    holder.line_two.setText(extra.getCustomerName());
                    holder.line_three.setText(extra.getStatus());

                    holder.line_two.setVisibility(View.VISIBLE);
                    holder.line_three.setVisibility(View.VISIBLE);
                } else {
                    holder.line_two.setVisibility(View.GONE);
                    holder.line_three.setVisibility(View.GONE);
                }

                holder.line_four.setText(dateTimeFormatter.print(child.getCreatedTimestamp()));

                holder.line_five.setVisibility(View.GONE);

                // The indicator needs both the extra info and its form-preview flag.
                holder.form_indicator.setVisibility(extra != null && extra.getHasFormPreview() ? View.VISIBLE : View.GONE);
            } else if (child.getModuleType() == ModuleType.FormRouting) {

                TransferExtraInfo extra = null;

                if (child.getExtraInfo() != null) {
                    // The cast assumes FormRouting items carry TransferExtraInfo.
                    extra = (TransferExtraInfo) child.getExtraInfo();
                }

                holder.line_one.setText(transfer);

                if (extra != null) {
                    // Line two shows the action label and line three the item name, both only when
                    // the transfer extra is present.
                    holder.line_two.setText(extra.getActionLabel());

                    holder.line_two.setVisibility(View.VISIBLE);

                    holder.line_three.setText(child.getName());

                    holder.line_three.setVisibility(View.VISIBLE);
                } else {
                    holder.line_two.setVisibility(View.GONE);
                    holder.line_three.setVisibility(View.GONE);
                }

                holder.line_four.setText(dateTimeFormatter.print(child.getCreatedTimestamp()));

                holder.line_five.setVisibility(View.GONE);

                // Routing rows show the form indicator exactly when transfer extra info exists.
                if (extra != null) {
                    holder.form_indicator.setVisibility(View.VISIBLE);
                } else {
                    holder.form_indicator.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Resolves the position to a key and then to that key's list; a key mapped to null throws
        // NullPointerException here.
        return map.get(groupList.get(groupPosition)).size();
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Same two-step lookup as getChildrenCount; childPosition must lie within that group's
        // list.
        return map.get(groupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String group_title = (String) getGroup(groupPosition);

        GroupViewHolder holder;

        if (convertView == null) {

            holder = new GroupViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_submission_header,
                    null);

            holder.title = (TextView)convertView.findViewById(R.id.submission_group_title);
            holder.arrow = (ImageView)convertView.findViewById(R.id.submission_group_arrow);
            holder.count = (TextView)convertView.findViewById(R.id.submission_group_count);

            convertView.setTag(holder);
        }
        else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.title.setText(group_title);

        // The header shows how many children the group holds, whether or not it is expanded.
        holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));

        // The arrow points down while the group is expanded and up while it is collapsed.
        holder.arrow.setImageResource(isExpanded ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);

        return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    /**
     * The map is assigned before groupList is rebuilt from it, so keys and lists stay in step when
     * notifyDataSetChanged triggers the redraw.
     */
    public void updateMap(Map<String, List<SubmissionHistoryItem>> map) {
        this.map = map;
        groupList = new ArrayList<>(map.keySet());
        notifyDataSetChanged();
    }
}
