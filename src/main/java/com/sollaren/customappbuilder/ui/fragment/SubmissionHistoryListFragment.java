/*
 * Shows submission history entries from the data layer in an expandable list, grouped under a
 * status label. groupItems reads the entries, optionally filtered by module type, and groups them
 * by the text localizeTransportStatus returns, keeping the groups in the order each first appears.
 * A tap and a long press on a child row both go to the host activity's onSubmissionSelected, with
 * false and true respectively. updateItems rebuilds the groups and hands them to the existing
 * adapter.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionHistoryListAdapter;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubmissionHistoryListFragment extends BaseFragment {
	public static final String SUBMISSION_HISTORY_LIST_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment";

	/**
	 * Argument key written by the one-argument newInstance and read in onCreateView.
	 */
	private static final String MODULE_TYPE = "module_type";

	private CustomSubmissionHistoryListAdapter adapter;
	private Activity context;
	private IDataAccess da;
	private SubmissionHistoryActivityInterface listener;
	private ExpandableListView lv;
	private Resources res;
	/**
	 * Stays null after the no-argument newInstance; an empty or null value also turns off the
	 * section indicators.
	 */
	private String moduleType = null;

	/**
	 * LinkedHashMap keeps groups in first-seen order: entries with statuses A, B, A give group A
	 * holding the first and third entries, then group B with the second. Two statuses with the
	 * same label share one group.
	 */
	private Map<String, List<SubmissionHistoryItem>> groupItems() {
		List<SubmissionHistoryItem> l = da.getSubmissionHistoryList(moduleType);
		Map<String, List<SubmissionHistoryItem>> map = new LinkedHashMap<>();
		for (SubmissionHistoryItem item : l) {
			String description = localizeTransportStatus(res, item.getStatus());
			if (map.containsKey(description)) {
				List<SubmissionHistoryItem> list = map.get(description);
				list.add(item);
			} else {
				List<SubmissionHistoryItem> list = new ArrayList<>();
				list.add(item);
				map.put(description, list);
			}
		}
		return map;
	}


	public static SubmissionHistoryListFragment newInstance() {
		SubmissionHistoryListFragment fragment = new SubmissionHistoryListFragment();
		return fragment;
	}

	public static SubmissionHistoryListFragment newInstance(String moduleType) {
		SubmissionHistoryListFragment fragment = new SubmissionHistoryListFragment();
		Bundle args = new Bundle();
		args.putString(MODULE_TYPE, moduleType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		// The cast throws ClassCastException unless the host implements
		// SubmissionHistoryActivityInterface.
		this.listener = (SubmissionHistoryActivityInterface)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.da = DataAccess.getInstance();
		this.res = this.getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.fragment_submission_history_list, container, false);

		Bundle args = getArguments();
		if (args != null) {
			// A missing key gives an empty string here, while no arguments leaves null;
			// TextUtils.isEmpty treats both the same.
			moduleType = args.getString(MODULE_TYPE, "");
		}
		boolean showSectionIndicators = !TextUtils.isEmpty(moduleType);

		// Grouping runs after moduleType is set because groupItems filters by it.
		Map<String, List<SubmissionHistoryItem>> itemsList = groupItems();
		lv = (ExpandableListView)viewRoot.findViewById(R.id.listview_submission_history);
		adapter = new CustomSubmissionHistoryListAdapter(getActivity(), itemsList, showSectionIndicators);

		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// A tap passes false to the host; the long-press handler passes true for the same
				// entry.
				SubmissionHistoryItem shi = (SubmissionHistoryItem) adapter.getChild(groupPosition, childPosition);
				SubmissionHistoryListFragment.this.listener.onSubmissionSelected(shi, false);
				return true;
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is decoded as a packed position; only child rows are selected, and group
				// rows return false so the event is not consumed.
				final int itemType = ExpandableListView.getPackedPositionType(id);
				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					// get child and group positions
					int childPosition = ExpandableListView.getPackedPositionChild(id);
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					SubmissionHistoryItem shi = (SubmissionHistoryItem) adapter.getChild(groupPosition, childPosition);
					SubmissionHistoryListFragment.this.listener.onSubmissionSelected(shi, true);
					return true;
				}
				return false;
			}
		});
		lv.setAdapter(adapter);

		// Removes the default expand/collapse arrow on the group rows.
		lv.setGroupIndicator(null);	

		return viewRoot;
	}

	/**
	 * Does nothing before onCreateView; otherwise it regroups the data and replaces the adapter's
	 * map.
	 */
	public void updateItems() {
		if (adapter != null) {
			Map<String, List<SubmissionHistoryItem>> itemsList = groupItems();
			adapter.updateMap(itemsList);
		}
	}
}
