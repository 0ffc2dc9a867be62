/*
 * Shows the form submission history of one company module, grouped by each item's localized
 * status, in one of two layouts chosen by the boolean resource read in onCreate. On tablets it
 * sorts items into three fixed buckets and fills a title, a count and a list for each of the
 * pending, completed and failed sections of the inflated layout. Otherwise it builds a
 * status-keyed map for a single expandable list. The module id arrives through the arguments
 * bundle set by newInstance, the data comes from the DataAccess singleton, and every row tap is
 * sent to the host activity as a submission id. updateList runs once the view exists and can be
 * called again to rebuild every adapter from fresh data.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionsListAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionsListExpandableAdapter;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FormSubmissionsFragment extends BaseFragment {

    /**
     * Fully qualified class name, for use as a fragment manager tag when finding this fragment
     * again.
     */
    public static final String FORM_SUBMISSIONS_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment";

    private Activity context;

    private IDataAccess dataAccess;

    private long companyModuleId;

    private FormOptionsActivityListener listener;

    private View rootView;

    private Resources resources;

    private boolean tablet;

    /**
     * Stores the module id under the "companyModuleId" key that onCreate reads back; keeping it in
     * the arguments rather than only in a field lets it survive the system recreating the
     * fragment.
     */
    public static FormSubmissionsFragment newInstance(long companyModuleId) {
        final FormSubmissionsFragment f = new FormSubmissionsFragment();

        final Bundle bundle = new Bundle();
        bundle.putLong("companyModuleId", companyModuleId);
        f.setArguments(bundle);

        return f;
    }

    /**
     * The host activity must implement FormOptionsActivityListener or the cast throws
     * ClassCastException; the activity is also kept as the context that onCreate reads resources
     * from, which works because the framework calls onAttach before onCreate.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.listener = (FormOptionsActivityListener) activity;
        this.context = activity;
    }

    /**
     * The tablet flag read here decides which branch updateList runs, and each branch looks up its
     * own view ids, so the inflated layout must provide the ids of the branch the flag selects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataAccess = DataAccess.getInstance();

        Bundle args = getArguments();
        companyModuleId = args.getLong("companyModuleId");
        tablet = context.getResources().getBoolean(R.bool.tablet);
        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because updateList finds every label and list through it.
        rootView = inflater.inflate(R.layout.fragment_form_submissions, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Filling the lists here rather than in onCreateView guarantees rootView is already set
        // when updateList dereferences it.
        updateList();
    }

    /**
     * Builds new adapters from scratch on each call and reuses nothing from an earlier call, so
     * calling it again after the data changes refreshes both the counts and the lists.
     */
    public void updateList() {
        // The cast requires the data layer to return an ArrayList instance.
        ArrayList<SubmissionHistoryItem> formSubmissionHistoryList = (ArrayList<SubmissionHistoryItem>) dataAccess.getFormSubmissionHistoryList(companyModuleId, SortOrder.Ascending);

        if (tablet) {
            // There should only be three elements: pending, completed, failed
            ArrayList<String> statuses = new ArrayList<String>();
            statuses.add(getResources().getString(R.string.pending)); // should match pending status
            statuses.add(getResources().getString(R.string.completed)); // should match completed status
            statuses.add(getResources().getString(R.string.failed)); // should match failed status
            
            // Index-aligned with statuses: bucket 0 holds pending items, 1 completed and 2 failed,
            // so a label's position in statuses picks its bucket.
            ArrayList<ArrayList<SubmissionHistoryItem>> statusItems = new ArrayList<>();
            statusItems.add(new ArrayList<SubmissionHistoryItem>());
            statusItems.add(new ArrayList<SubmissionHistoryItem>());
            statusItems.add(new ArrayList<SubmissionHistoryItem>());

            for (int i = 0; i < formSubmissionHistoryList.size(); i++) {
                SubmissionHistoryItem item = formSubmissionHistoryList.get(i);
                // The status goes through the same localization as the labels above, so indexOf
                // compares display strings, and every status must localize to one of the three
                // labels to give a valid bucket; for example, an item whose status localizes to
                // the completed string lands in bucket 1.
                String status = localizeTransportStatus(resources, item.getStatus());
                int statusIndex = statuses.indexOf(status);
                statusItems.get(statusIndex).add(item);
            }

            // Update Pending Tables
            {
                TextViewRobotoLight text = (TextViewRobotoLight) rootView.findViewById(R.id.form_submissions_pending_title);
                TextViewRobotoLight count = (TextViewRobotoLight) rootView.findViewById(R.id.form_submissions_pending_count);
                text.setText(statuses.get(0));
                // The count is the bucket size: four pending items show "4", and an empty bucket
                // shows "0" above an empty list.
                count.setText(String.valueOf(statusItems.get(0).size()));

                ListView listview = (ListView) rootView.findViewById(R.id.form_submissions_pending_list);
                // Final so the anonymous click listener can capture it; getItem(position) then
                // returns the tapped item from this bucket.
                final CustomSubmissionsListAdapter adapter = new CustomSubmissionsListAdapter(context, statusItems.get(0));
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        SubmissionHistoryItem item = (SubmissionHistoryItem) adapter.getItem(position);
                        listener.onSubmissionSelected(item.getId());
                    }
                });
            }

            // Update Completed Tables
            {
                TextViewRobotoLight text = (TextViewRobotoLight) rootView.findViewById(R.id.form_submissions_completed_title);
                TextViewRobotoLight count = (TextViewRobotoLight) rootView.findViewById(R.id.form_submissions_completed_count);
                // Same steps as the pending section, using label and bucket 1.
                text.setText(statuses.get(1));
                count.setText(String.valueOf(statusItems.get(1).size()));

                ListView listview = (ListView) rootView.findViewById(R.id.form_submissions_completed_list);
                final CustomSubmissionsListAdapter adapter = new CustomSubmissionsListAdapter(context, statusItems.get(1));
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        SubmissionHistoryItem item = (SubmissionHistoryItem) adapter.getItem(position);
                        listener.onSubmissionSelected(item.getId());
                    }
                });
            }

            // Update Failed Tables
            {
                TextViewRobotoLight text = (TextViewRobotoLight) rootView.findViewById(R.id.form_submissions_failed_title);
                TextViewRobotoLight count = (TextViewRobotoLight) rootView.findViewById(R.id.form_submissions_failed_count);
                // Same steps again, using label and bucket 2.
                text.setText(statuses.get(2));
                count.setText(String.valueOf(statusItems.get(2).size()));

                ListView listview = (ListView) rootView.findViewById(R.id.form_submissions_failed_list);
                final CustomSubmissionsListAdapter adapter = new CustomSubmissionsListAdapter(context, statusItems.get(2));
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        SubmissionHistoryItem item = (SubmissionHistoryItem) adapter.getItem(position);
                        listener.onSubmissionSelected(item.getId());
                    }
                });
            }
        } else {
            // Keyed by localized status, and only statuses that occur get a group; LinkedHashMap
            // keeps keys in insertion order, so groups appear in the order the first item of each
            // status appears in the ascending list.
            LinkedHashMap<String, List<SubmissionHistoryItem>> years = new LinkedHashMap<>();

            for (SubmissionHistoryItem item : formSubmissionHistoryList) {
                String key = localizeTransportStatus(resources, item.getStatus());
                if (years.containsKey(key)) {
                    years.get(key).add(item);
                } else {
                    List<SubmissionHistoryItem> list = new ArrayList<>();
                    list.add(item);
                    years.put(key, list);
                }
            }

            ExpandableListView expListView = (ExpandableListView) rootView.findViewById(R.id.form_submissions_listview);
            final CustomSubmissionsListExpandableAdapter expListAdapter = new CustomSubmissionsListExpandableAdapter(getActivity(), years);
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(
                        ExpandableListView parent,
                        View v,
                        int groupPosition,
                        int childPosition,
                        long id) {

                    SubmissionHistoryItem item = (SubmissionHistoryItem) expListAdapter.getChild(groupPosition, childPosition);
                    listener.onSubmissionSelected(item.getId());

                    // Returning false reports the click as unhandled, which leaves the list's
                    // default child-click handling in place after the id has been passed on.
                    return false;
                }
            });
            expListView.setAdapter(expListAdapter);
            // Null removes the default expand/collapse indicator drawn beside each group header.
            expListView.setGroupIndicator(null);
        }
    }
}
