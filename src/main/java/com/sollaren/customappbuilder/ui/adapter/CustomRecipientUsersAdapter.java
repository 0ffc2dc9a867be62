/*
 * Backs a checkbox list of recipient users and keeps its own copy of the selected users, which
 * checkbox clicks toggle. Unlike the group adapter, RecipientFilter does not narrow the in-memory
 * list. It asks DataAccess for messaging users matching the query on the filter's worker thread.
 * publishResults swaps that list into filteredUsers, which count, item and click lookups all read,
 * and an empty query shows the original users list again.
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

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable adapter for selecting recipient users
 *
 */
public class CustomRecipientUsersAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflator;
    /**
     * List shown when the query is empty; filteredUsers starts as this same list object.
     */
    private List<User> users;
    private List<User> checkedUsers;
    /**
     * Latest filter result; positions in getView and in the click handler index into this list.
     */
    private List<User> filteredUsers;
    private RecipientFilter recipientFilter;
    private Drawable accept;

    public CustomRecipientUsersAdapter(Activity activity, List<User> users, List<User> checkedUsers) {
        this.users = users;
        this.filteredUsers = users;
        inflator = activity.getLayoutInflater();

        this.checkedUsers = new ArrayList<User>();
        // Copied so toggling does not alter the caller's list; setChecked instead adopts its
        // argument directly.
        this.checkedUsers.addAll(checkedUsers);

        accept = activity.getResources().getDrawable(R.drawable.ic_action_accept);
    }

    public List<User> getChecked() {
        return checkedUsers;
    }

    @Override
    public int getCount() {
        return filteredUsers.size();
    }

    @Override
    public Filter getFilter() {
        if (recipientFilter == null) {
            recipientFilter = new RecipientFilter();
        }

        return recipientFilter;
    }

    @Override
    public User getItem(int i) {
        return filteredUsers.get(i);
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

                            // The tag carries the position from the latest bind, so a recycled row
                            // toggles the user it currently shows.
                            int getPosition = (Integer) v.getTag();
                            User user = filteredUsers.get(getPosition);

                            // Every user is selectable here, with no module check, and the redraw
                            // updates the checkbox and its accept background.
                            toggleChecked(user);
                            notifyDataSetChanged();
                        }
                    });

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chk.setTag(position); // This line is important.

        User user = filteredUsers.get(position);
        holder.name.setText(user.getName());

        // Selection is matched by User equality, so a user in a search result shows as checked
        // when it equals a selected one.
        boolean isChecked = checkedUsers.contains(user);
        holder.chk.setChecked(isChecked);

        if (holder.chk.isChecked()) {
            holder.chk.setBackgroundDrawable(accept);
        } else {
            holder.chk.setBackgroundDrawable(null);
        }

        return convertView;
    }

    public void setChecked(List<User> checkedUsers) {
        // Stores the given list itself, so later toggles change the caller's list.
        this.checkedUsers = checkedUsers;
    }

    public void toggleChecked(User user) {
        // Relies on User equality; with duplicates in the selection only the first match is
        // removed.
        int indexOfUser = this.checkedUsers.indexOf(user);
        if (indexOfUser == -1) {
            this.checkedUsers.add(user);
        } else {
            this.checkedUsers.remove(indexOfUser);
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
            List<User> filteredUserList;

            if (constraint != null && constraint.length() != 0) {
                // The query is passed unchanged, with no lowercasing, to the data access call.
                String query = constraint.toString();

                IDataAccess da = DataAccess.getInstance();
                // Results come from DataAccess, restricted to the Messaging module type, rather
                // than from narrowing the users list.
                filteredUserList = da.getUserList(ModuleType.Messaging, query);

                filterResults.values = filteredUserList;
                filterResults.count = filteredUserList.size();
            } else {
                // An empty or null query republishes the original users list object.
                filterResults.values = users;
                filteredUserList = users;
                filterResults.count = filteredUserList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results here on the UI thread, so swapping the list and notifying
            // keeps the list view consistent with getCount.
            filteredUsers = (ArrayList<User>) results.values;
            notifyDataSetChanged();
        }
    }
}
