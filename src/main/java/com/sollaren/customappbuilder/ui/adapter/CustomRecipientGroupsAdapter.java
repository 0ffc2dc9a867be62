/*
 * Backs a checkbox list of recipient groups and keeps its own copy of the selected groups, which
 * checkbox clicks toggle. getView indents each group by its level and greys out groups without a
 * message routing module type, and those groups also ignore clicks. RecipientFilter builds a
 * narrowed list on the filter's worker thread. publishResults then swaps it into filteredGroups,
 * which every count, item and click lookup reads, so positions refer to the filtered list.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Group;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable adapter for selecting recipient groups
 *
 */
public class CustomRecipientGroupsAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflator;
    /**
     * Full source list, read by the filter; filteredGroups starts as this same list object and is
     * replaced by each published filter result.
     */
    private List<Group> groups;
    /**
     * Selection, matched by Group equality through contains and indexOf; getChecked hands out this
     * list itself, so callers see later toggles.
     */
    private List<Group> checkedGroups;
    private List<Group> filteredGroups;
    private RecipientFilter recipientFilter;
    private Drawable accept;
    private int colorEnabled;
    private int colorDisabled;

    public CustomRecipientGroupsAdapter(Activity activity, List<Group> groups, List<Group> checkedGroups) {
        this.groups = groups;
        this.filteredGroups = groups;
        inflator = activity.getLayoutInflater();

        // Copied so that toggling does not change the list the caller passed in; setChecked, by
        // contrast, adopts its argument as is.
        this.checkedGroups = new ArrayList<Group>();
        this.checkedGroups.addAll(checkedGroups);

        accept = activity.getResources().getDrawable(R.drawable.ic_action_accept);

        colorEnabled = activity.getResources().getColor(R.color.black_100);
        colorDisabled = activity.getResources().getColor(R.color.black_30);
    }

    public List<Group> getChecked() {
        return checkedGroups;
    }

    @Override
    public int getCount() {
        return filteredGroups.size();
    }

    @Override
    public Filter getFilter() {
        if (recipientFilter == null) {
            recipientFilter = new RecipientFilter();
        }

        return recipientFilter;
    }

    @Override
    public Group getItem(int i) {
        return filteredGroups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // reuse views
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.list_row_get_recipient,
                    null);
            // configure view holder
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.title);
            holder.chk = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.chk
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The tag holds the position from the most recent getView, so a
                            // recycled row resolves the group it shows now, not the one it was
                            // inflated for.
                            int getPosition = (Integer) v.getTag();
                            Group group = filteredGroups.get(getPosition);

                            // Groups lacking a message routing module type stay unselectable; the
                            // redraw refreshes the checkbox state and its accept background.
                            if (group.hasMessageRoutingModuleType()) {
                                toggleChecked(group);
                                notifyDataSetChanged();
                            }
                        }
                    });

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chk.setTag(position); // This line is important.

        Group group = filteredGroups.get(position);

        int indentCount = group.getIndent();
        String indentSpaces = "";
        if (indentCount > 0) {
            // Creates indentCount*4 NUL characters and replaces them with spaces, so an indent of
            // 2 puts 8 spaces before the name.
            indentSpaces = new String(new char[indentCount * 4]).replace("\0", " ");
        }

        holder.name.setText(indentSpaces + group.getName());
        holder.name.setTextColor(group.hasMessageRoutingModuleType() ? colorEnabled : colorDisabled);

        // Checkbox state is reset from checkedGroups on every bind because a recycled view still
        // carries the previous row's state.
        boolean isChecked = checkedGroups.contains(group);
        holder.chk.setChecked(isChecked);

        if (holder.chk.isChecked()) {
            holder.chk.setBackgroundDrawable(accept);
        } else {
            holder.chk.setBackgroundDrawable(null);
        }

        return convertView;
    }

    public void setChecked(List<Group> checkedGroups) {
        // Stores the given list itself, so later toggles change the caller's list as well.
        this.checkedGroups = checkedGroups;
    }

    public void toggleChecked(Group group) {
        // Relies on Group equality; if the selection holds duplicates, only the first matching
        // entry is removed.
        int indexOfGroup = this.checkedGroups.indexOf(group);
        if (indexOfGroup == -1) {
            this.checkedGroups.add(group);
        } else {
            this.checkedGroups.remove(indexOfGroup);
        }
    }

    static class ViewHolder {
        protected TextView name;
        protected CheckBox chk;
    }

    private class RecipientFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (constraint != null && constraint.length() != 0) {
                // Case is ignored by lowercasing both the query and each name before the contains
                // check.
                String query = constraint.toString().toLowerCase();

                // Parent ids that still need a place in the result; a group whose id is listed
                // here is kept even when its name does not match.
                List<Long> groupSearch = new ArrayList<>();
                ArrayList<Group> filteredGroupList = new ArrayList<Group>();

                // Walks backwards so each kept group queues its parent before the loop reaches it,
                // which pulls in ancestors only when they sit earlier in the list. Example: A(id
                // 1), B(id 2, parent 1), C(id 3, parent 2) with a query matching only C keeps C,
                // then B through id 2, then A through id 1.
                for (int i = groups.size()-1; i >= 0; i--) {
                    Group group = groups.get(i);

                    boolean hasGroup = groupSearch.contains(group.getGroupId());
                    if (group.getName().toLowerCase().contains(query) || hasGroup) {
                        // Inserting at the front restores top-down order, so the example above
                        // yields A, B, C.
                        filteredGroupList.add(0, group);

                        long parentGroupId = group.getParentGroupId();
                        if (parentGroupId != -1 && !groupSearch.contains(parentGroupId)) {
                            groupSearch.add(parentGroupId);
                        }

                        // The group is now placed, so its own id no longer needs to be searched
                        // for.
                        groupSearch.remove(Long.valueOf(group.getGroupId()));
                    }
                }

                filterResults.values = filteredGroupList;
                filterResults.count = filteredGroupList.size();
            } else {
                // An empty or null query publishes the full source list object itself.
                filterResults.values = groups;
                filterResults.count = groups.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredGroups = (ArrayList<Group>) results.values;
            notifyDataSetChanged();
        }
    }
}
