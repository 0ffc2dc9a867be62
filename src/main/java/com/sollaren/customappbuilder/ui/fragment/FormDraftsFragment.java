/*
 * Lists the saved form drafts of one module and lets the user open or delete them. On a tablet the
 * drafts are grouped by their short-formatted day into two parallel lists, day labels and per-day
 * drafts, shown as a day list that chooses what the time list shows; otherwise one flat list over
 * all drafts is shown. A tap reports the chosen draft's form id to the hosting activity. A delete
 * goes through a confirm dialog whose positive answer reaches actually_delete, which removes the
 * draft from storage and from the in-memory lists and tells the activity once none remain. The
 * chosen day index survives recreation and is replayed as a click in onStart.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListDateAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListTimeAdapter;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;

/**
 * The list adapters call back through CustomDraftsListInterface to ask for a delete, and the
 * confirm dialog answers through ConfirmDialogFragment.Listener.
 */
public class FormDraftsFragment extends BaseFragment implements CustomDraftsListInterface, ConfirmDialogFragment.Listener {
    public static final String FORM_DRAFTS_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment";
    /**
     * dialogPositive checks this id, so only a confirmation from the draft-delete dialog removes a
     * draft.
     */
    public static final int DIALOG_ID_FORM_DRAFT_DELETE = 1;
    private CustomDraftsListAdapter adapter;
    private ArrayList<SavedFormDataItem> items;
    private IDataAccess da;
    /**
     * Index i of dates is the label for the drafts in timesCollection at index i; both are built
     * only on a tablet and must stay the same length.
     */
    private ArrayList<String> dates;
    private ArrayList<ArrayList<SavedFormDataItem>> timesCollection;
    private ListView dateList;
    private CustomDraftsListTimeAdapter timeAdapter;
    private CustomDraftsListDateAdapter dateAdapter;
    private boolean tablet;
    private FormOptionsActivityListener formOptionsActivityInterface;
    private Activity context;
    /**
     * Index into dates of the day whose drafts the time list shows; restored from the saved state
     * in onCreate.
     */
    private int selectedPosition;

    /**
     * The module id is stored under "companyModuleId", which onCreateView reads back with a
     * default of 0.
     */
    public static FormDraftsFragment newInstance(long module_id) {
        FormDraftsFragment fragment = new FormDraftsFragment();
        Bundle args = new Bundle();
        args.putLong("companyModuleId", module_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement
        // FormOptionsActivityListener.
        formOptionsActivityInterface = (FormOptionsActivityListener) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its fields across a configuration change, and onCreate is not
        // run again then; the saved selectedPosition matters when the fragment is rebuilt from
        // scratch.
        setRetainInstance(true);

        selectedPosition = 0;
        if(savedInstanceState != null){
            selectedPosition = savedInstanceState.getInt("selectedPosition");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_drafts, container, false);

        da = DataAccess.getInstance();

        tablet = Utilities.isTablet();
        //get saved form data for this companyModuleId
        items = (ArrayList<SavedFormDataItem>) da.getSavedFormDataList(this.getArguments().getLong("companyModuleId", 0), false);
        if (tablet) {
            DateTimeFormatter formatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(requireContext());
            dates = new ArrayList<>();
            timesCollection = new ArrayList<>();
            // Groups drafts by day in order of first appearance: two drafts from one day followed
            // by one from the next give dates of size 2 and timesCollection [[a, b], [c]].
            for (int i = 0; i < items.size(); i++) {
                SavedFormDataItem item = items.get(i);
                String date = formatter.print(new LocalDate(item.getTimestamp()));
                if (!dates.contains(date)) {
                    dates.add(date);
                    timesCollection.add(new ArrayList<SavedFormDataItem>());
                }
                int position = dates.indexOf(date);
                ArrayList<SavedFormDataItem> times = timesCollection.get(position);
                times.add(item);
            }

            ListView timeList = (ListView) view.findViewById(R.id.form_drafts_listview_time);

            timeAdapter = new CustomDraftsListTimeAdapter(context, this, timesCollection);
            timeList.setAdapter(timeAdapter);
            timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    long formId = timeAdapter.getFormId(position);
                    formOptionsActivityInterface.onDraftSelected(formId);
                }
            });

            dateList = (ListView) view.findViewById(R.id.form_drafts_listview_date);

            // selectedPosition is passed in so the adapter can mark the restored day as chosen.
            dateAdapter = new CustomDraftsListDateAdapter(context, selectedPosition, dates);
            dateList.setAdapter(dateAdapter);
            dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
                    // The index is stored first, so the time adapter and onSaveInstanceState both
                    // see the new day.
                    selectedPosition = position;
                    timeAdapter.setItems(selectedPosition);
                    dateAdapter.setSelectedItem(selectedView, selectedPosition);
                }
            });
        } else {
            ListView list = (ListView) view.findViewById(R.id.form_drafts_listview);
            adapter = new CustomDraftsListAdapter(context, items, this);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
                    // Row position indexes items directly because the adapter was built over the
                    // same list.
                    SavedFormDataItem item = items.get(position);
                    long formId = item.getFormId();
                    formOptionsActivityInterface.onDraftSelected(formId);
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (tablet) {
            if (dateList != null) {
                // Replays a click on the stored day so the time list is filled and the day is
                // marked when the view appears.
                dateList.performItemClick(null, selectedPosition, 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        savedInstance.putInt("selectedPosition", selectedPosition);
    }

    @Override
    public void deleteItem(int position) {
        // The row position travels as the dialog's extras and comes back to dialogPositive.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_FORM_DRAFT_DELETE , R.string.form_draft_delete_dialog, R.string.delete, R.string.keep, position);
        // Setting this fragment as target routes the dialog's answer to dialogPositive or
        // dialogNegative here.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    @Override
    public void dialogNegative(int dialogId, Object extras) {
    }

    @Override
    public void dialogPositive(int dialogId, Object extras) {
        if (dialogId == DIALOG_ID_FORM_DRAFT_DELETE) {
            // extras holds the Integer position passed to the dialog in deleteItem.
            actually_delete((Integer) extras);
        }
    }

    //called after user selected YES from the confirm-delete-dialog
    public void actually_delete(int position) {
        if (tablet) {
            // position is relative to the day currently shown, so the day index comes from the
            // time adapter.
            int index = timeAdapter.getIndex();
            ArrayList<SavedFormDataItem> times = timesCollection.get(index);

            SavedFormDataItem item = times.get(position);

            // The draft is deleted from storage before the in-memory lists change.
            da.deleteSavedFormData(context, item.getFormId(), true);

            times.remove(position);
            // Removed by reference, since the draft's index in the flat items list differs from
            // its position within its day.
            items.remove(item);

            timeAdapter.notifyDataSetChanged();

            // When the last draft of a day is gone, the day is dropped from both parallel lists at
            // the same index so they stay aligned.
            if (times.size() == 0) {
                dates.remove(index);
                timesCollection.remove(index);
                dateAdapter.notifyDataSetChanged();
            }
        } else {
            SavedFormDataItem curItem = items.get(position);
            da.deleteSavedFormData(context, curItem.getFormId(), true);
            items.remove(position);

            adapter.notifyDataSetChanged();
        }

        // Both branches keep items in step with storage, so its size tells whether any draft
        // remains.
        if (items.size() == 0) {
            formOptionsActivityInterface.onEmptyDraftList();
        }
    }
}
