/*
 * Builds a read-only view of one timekeeping session: rows of event label and time, grouped under
 * date headers, plus a total shown for clock-in events. newInstance packs the session id, company
 * module id and module version into the arguments. onCreateView reads them, loads the module
 * definition and calls addEvents, which appends views to eventList. currentYear, currentMonth and
 * currentDay hold the date of the last header, so addEvents and addDateHeader together insert a
 * header only when the date changes. If the session is missing or empty, a message is shown and
 * the fragment is popped off the back stack.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class TimekeepingSubmissionFragment extends BaseFragment {
    public static final String TIMEKEEPING_SUBMISSION_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment";
    public static final String SESSION_ID = "sessionId";
    public static final String COMPANY_MODULE_ID = "companyModuleId";
    public static final String MODULE_VERSION = "moduleVersion";

    private Context context;

    private LinearLayout eventList;
    private DateTimeFormatter dateFormat;
    private DateTimeFormatter timeFormat;
    private Resources res;
    /**
     * Date of the most recent header. All zeros means no header yet, and because Joda months run
     * from 1 to 12, the first event always triggers one.
     */
    private int currentYear, currentMonth, currentDay;
    private TextView total;
    private TimekeepingModuleDefinition timekeepingModuleDefinition;

    /**
     * Records the date as current, then appends a centered header formatted with dateFormat,
     * followed by a 3dp separator with 10dp margins above and below.
     */
    private void addDateHeader(DateTime dateTime) {
        currentYear = dateTime.getYear();
        currentMonth = dateTime.getMonthOfYear();
        currentDay = dateTime.getDayOfMonth();
        TextView headerText = new TextViewRobotoLight(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Resources res = context.getResources();
        float scale = context.getResources().getDisplayMetrics().density;
        // getDimension returns pixels, so dividing by density yields dp for COMPLEX_UNIT_DIP,
        // which scales the value back. For example, 48px at density 2.0 becomes 24dp and renders
        // as 48px.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, res.getDimension(R.dimen.huge_text_size) / scale);
        headerText.setLayoutParams(params);
        headerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        headerText.setText(dateFormat.print(dateTime));
        eventList.addView(headerText);

        View separator = new View(context);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(3.f, context));
        int margin = Utilities.convertDpToPixels(10.f, context);
        params.setMargins(0, margin, 0, margin);
        separator.setLayoutParams(params);
        separator.setBackgroundColor(res.getColor(R.color.black_35));
        eventList.addView(separator);
    }

    /**
     * Formats a millisecond duration as hours:minutes with zero-padded minutes, dropping seconds.
     * For example, 5,400,000 ms gives 1 hour with 1,800,000 ms left, so 30 minutes and "1:30".
     * 3,900,000 ms gives "1:05". Hours are not capped, so 90,000,000 ms gives "25:00".
     */
    private String getTotalString(long duration) {
        StringBuilder totalString = new StringBuilder();
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours));

        totalString.append(hours).append(":");
        if (minutes < 10) {
            totalString.append(0);
        }
        totalString.append(minutes);
        return totalString.toString();
    }

    /**
     * Arguments survive fragment recreation and are read back in onCreateView.
     */
    public static TimekeepingSubmissionFragment newInstance(long sessionId, long companyModuleId, String moduleVersion) {
        TimekeepingSubmissionFragment fragment = new TimekeepingSubmissionFragment();

        Bundle args = new Bundle();
        args.putLong(SESSION_ID, sessionId);
        args.putLong(COMPANY_MODULE_ID, companyModuleId);
        args.putString(MODULE_VERSION, moduleVersion);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns false without adding any view when the session is null or empty. Otherwise it adds
     * one row per event in the session's order. It relies on context, eventList, total, both
     * formatters and timekeepingModuleDefinition, all of which onCreateView sets before calling
     * it.
     */
    public boolean addEvents(long sessionId) {
        TimekeepingSession session = DataAccess.getInstance().getTimekeepingSession(sessionId, false, false);

        if (session == null || session.isEmpty()) {
            return false;
        }

        for (TimekeepingEvent event : session.getTimekeepingEvents()) {
            // Compares the event's date with the last header's date rather than with a set of
            // dates already seen. Events out of date order can therefore repeat a date header.
            if (event.getTimestamp().getYear() != currentYear || event.getTimestamp().getMonthOfYear() != currentMonth || event.getTimestamp().getDayOfMonth() != currentDay) {
                addDateHeader(event.getTimestamp());
            }
            TableRow eventRow = new TableRow(context);
            // The shared weight of 1 splits each row evenly between the description and the time.
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.f);
            TextView description = new TextViewRobotoLight(context);
            TextView time = new TextViewRobotoLight(context);
            description.setLayoutParams(params);
            time.setLayoutParams(params);
            Resources res = context.getResources();
            float scale = context.getResources().getDisplayMetrics().density;
            description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, res.getDimension(R.dimen.medium_text_size) / scale);
            description.setTextColor(Color.DKGRAY);
            time.setTextColor(Color.DKGRAY);
            time.setGravity(Gravity.RIGHT);
            eventRow.addView(description);
            eventRow.addView(time);

            String descriptionText = null;
            TimekeepingStatusDefinition statusDefinition = timekeepingModuleDefinition.findStatusDefinitionByStatusId(event.getStatusId());
            // Status ids 1, 2 and 3 take the definition's start or end label. Any other id leaves
            // descriptionText null, so the description stays blank.
            switch (event.getStatusId()) {
                case 1:
                    if (event.isStart()) {
                        // Each status-1 start event overwrites the total, so the last one in the
                        // session's order decides what is shown.
                        total.setText(getTotalString(event.getDuration()));
                        descriptionText = statusDefinition.getStartLabel(context);
                    } else {
                        descriptionText = statusDefinition.getEndLabel(context);
                    }
                    eventRow.setClickable(true);
                    // The event is stored as the tag so the shared click listener can read it from
                    // the clicked view.
                    eventRow.setTag(event);
                    ImageView arrow = new ImageView(context);
                    arrow.setImageResource(R.drawable.arrow_time);
                    TableRow.LayoutParams arrowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    arrowParams.gravity = Gravity.CENTER;
                    arrowParams.leftMargin = 20;
                    // The arrow and the listener are added only when the event has a form preview.
                    // Without one, the row is clickable but does nothing on click.
                    if (event.getHasFormPreview()) {
                        eventRow.addView(arrow, arrowParams);
                        eventRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TimekeepingEvent event = (TimekeepingEvent) v.getTag();
                                if (event != null) {
                                    Intent intent = new Intent(context, FormPreviewActivity.class);
                                    // Passes a title built from the clock-in or clock-out string
                                    // and the event time, along with the event id and the
                                    // timekeeping_form flag.
                                    intent.putExtra("name", (event.isStart()? getResources().getString(R.string.clock_in) : getResources().getString(R.string.clock_out)) + " : "+ timeFormat.print(event.getTimestamp()));
                                    intent.putExtra("id", event.getId());
                                    intent.putExtra("timekeeping_form", true);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    break;
                case 2:
                    if (!event.isStart()) {
                        descriptionText = statusDefinition.getEndLabel(context);
                    } else {
                        descriptionText = statusDefinition.getStartLabel(context);
                    }
                    break;
                case 3:
                    if (!event.isStart()) {
                        descriptionText = statusDefinition.getEndLabel(context);
                    } else {
                        descriptionText = statusDefinition.getStartLabel(context);
                    }
                    break;
            }
            description.setText(descriptionText);

            time.setText(timeFormat.print(event.getTimestamp()));
            eventList.addView(eventRow);
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_timekeeping_submission, container, false);

        Bundle args = getArguments();
        res = context.getResources();

        // The title is changed only when the host is a TimekeepingActivity.
        if (context instanceof TimekeepingActivity) {
            Utilities.setTitle(((AppCompatActivity) getActivity()), res.getString(R.string.submissions));
        }

        this.total = (TextViewRobotoLight) view.findViewById(R.id.timekeeping_submission_total);
        this.eventList = (LinearLayout) view.findViewById(R.id.timekeeping_submission_event_list);
        // Resetting to zero makes a recreated view start over with a header for its first event.
        currentYear = currentMonth = currentDay = 0;
        this.timeFormat = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(requireContext());
        this.dateFormat = DateTimeFormatHelper.INSTANCE.getFullDateFormatter(requireContext());

        // Without arguments no definition is loaded and the list stays empty, with no message
        // shown.
        if (args != null) {
            long sessionId = args.getLong(SESSION_ID);
            long companyModuleId = args.getLong(COMPANY_MODULE_ID);
            String moduleVersion = args.getString(MODULE_VERSION);
            timekeepingModuleDefinition = DataAccess.getInstance().getModuleTimekeeingDefinition(companyModuleId, moduleVersion);
            if (!addEvents(sessionId)) {
                Utilities.showMessage(context, getString(R.string.no_history_item));
                // Removes this fragment when there is nothing to show.
                getFragmentManager().popBackStack();
            }
        }

        return view;
    }
}
