/*
 * Shows the stored timekeeping history as a list and passes the session id of a tapped row to the
 * host activity. The host must implement TimekeepingActivityListener, or the cast in onAttach
 * throws a ClassCastException. onCreate fetches the data access singleton and the resources, which
 * getEvents depends on. onCreateView then loads the events and binds them to the adapter, and
 * updateList later reloads the history into that same adapter.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomTimekeepingListAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;

public class TimekeepingListFragment extends BaseFragment {
    public static final String TIMEKEEPING_LIST_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.TimekeepingListFragment";

    private Activity context;
    private IDataAccess da;
    private Resources res;

    private TimekeepingActivityListener listener;

    private ListView lv;
    private ArrayList<TimekeepingEvent> events;
    private CustomTimekeepingListAdapter adapter;

    /**
     * Rewrites each event's status text in place. Events whose session is closed get their status
     * passed through localizeTransportStatus, and events of open sessions get an empty string, so
     * running sessions show no status.
     */
    private ArrayList<TimekeepingEvent> getEvents() {
        ArrayList<TimekeepingEvent> events = da.getTimekeepingHistory();
        for (TimekeepingEvent event : events) {
            event.setStatus(event.isSessionClosed() ? localizeTransportStatus(res, event.getStatus()) : "");
        }

        return events;
    }

    public static TimekeepingListFragment newInstance() {
        return new TimekeepingListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // Keeps the activity as the callback target for row clicks.
        listener = (TimekeepingActivityListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        res = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timekeeping_list, container, false);
        Utilities.setTitle(((AppCompatActivity) getActivity()), getResources().getString(R.string.timekeeping));

        events = getEvents();
        adapter = new CustomTimekeepingListAdapter(context, events);

        lv = (ListView) view.findViewById(R.id.listview_timekeeping);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the events field set in onCreateView; updateList gives the
                // adapter fresh lists without reassigning this field.
                TimekeepingEvent event = events.get(position);
                listener.onListItemSelected(event.getSessionId());
            }
        });
        return view;
    }

    /**
     * Usable only after onCreateView, because adapter is null until then.
     */
    public void updateList() {
        adapter.updateEvents(getEvents());
        adapter.notifyDataSetChanged();
    }
}
