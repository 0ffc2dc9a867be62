/*
 * Backs an ExpandableListView from a map of status keys to submission lists. The constructor
 * snapshots the keys into groupList, which fixes the group positions. Every group and child lookup
 * goes from position to key through groupList and then to the list through map, so changes to the
 * lists show up but keys added to the map later do not. Row views are recycled, with their views
 * cached in holder objects stored as view tags.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Expandable list of one module's submissions: one group per map key (a status) with its item
 * count, and under it each item's status timestamp in the short date-time format.
 */
public class CustomSubmissionsListExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<String> groupList;
    private Map<String, List<SubmissionHistoryItem>> map;
    private DateTimeFormatter dateTimeFormatter;

    public CustomSubmissionsListExpandableAdapter(Context con, Map<String, List<SubmissionHistoryItem>> map) {
        this.context = con;
        // Group order follows the map's key iteration order.
        groupList = new ArrayList<>(map.keySet());
        this.map = map;
        // The formatter is resolved once from the context at construction and is not refreshed
        // later.
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(con);
    }

    private static class GroupViewHolder {
        private TextView title, count;
        private ImageView arrow;
    }

    private static class ChildViewHolder {
        private TextView text;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable when the data changes.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
        SubmissionHistoryItem child = (SubmissionHistoryItem) getChild(groupPosition, childPosition);
        ChildViewHolder holder;

        if (convertView == null) {
            holder = new ChildViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row root's layout_ attributes are ignored.
            convertView = inflater.inflate(R.layout.list_row, null);

            holder.text = (TextView) convertView.findViewById(R.id.list_row_text);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // A null child leaves a recycled row showing its previous text.
        if (child != null) {
            // Wrapping the timestamp in a Joda DateTime prints it in the default time zone.
            holder.text.setText(dateTimeFormatter.print(new DateTime(child.getStatusTimestamp())));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every key must map to a non-null list; a null value throws a NullPointerException here
        // and in getChild.
        return map.get(groupList.get(groupPosition)).size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is only its index within its group, so children of different groups share
        // ids.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(groupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        if (convertView == null) {
            holder = new GroupViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_submission_header, null);

            holder.title = (TextView) convertView.findViewById(R.id.submission_group_title);
            holder.arrow = (ImageView) convertView.findViewById(R.id.submission_group_arrow);
            holder.count = (TextView) convertView.findViewById(R.id.submission_group_count);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // The cast holds because the group objects are the map's String keys.
        holder.title.setText((String) getGroup(groupPosition));
        // The count is read live from the map's list, so it follows changes made to that list.
        holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
        // Same arrows as the submission history list.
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
}
