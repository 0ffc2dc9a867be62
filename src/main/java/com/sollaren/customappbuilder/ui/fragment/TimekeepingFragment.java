/*
 * Runs a timekeeping screen with clock, break and lunch buttons, a status line, a running duration
 * and total, and a list of the current session's events under date headers. onCreateView loads the
 * current session and then the module definition that fits it, styles and wires the buttons, and
 * calls refreshEventsDisplay. refreshEventsDisplay reloads what it is asked to, relabels the
 * buttons, and rebuilds the list through addEvents, which ends by calling updateTimes. A button
 * press builds a TimekeepingEvent from the status definition kept in the button's tag and hands it
 * to the host activity, which must implement TimekeepingActivityListener. When the activity
 * accepts the event, the screen is rebuilt. addEvents replays the events in order, so the last
 * event sets which buttons and labels show, and it sums durations into fields that updateTimes
 * reads.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class TimekeepingFragment extends BaseFragment
{
    public static final String TIMEKEEPING_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment";
    /**
     * Sentinel passed as the session id to getTimekeepingSession in onCreateView and
     * refreshEventsDisplay.
     */
    public static final int CURRENT_SESSION = -1;

    private long formId;
    /**
     * True from onCreate until this screen records any event other than a root start. While it is
     * true, addEvents hides a session whose last event is a root end.
     */
    private boolean new_from_TKA;
    private com.sollaren.customappbuilder.models.Module module;
    private TimekeepingSession session;
    private TimekeepingEvent currentEvent;
    private TimekeepingStatusDefinition currentStatusDef;
    /**
     * Millis of the last event addEvents replayed. It marks the start of the next interval, and
     * updateTimes uses it for the time since the last event. clearTable sets it back to 0.
     */
    private long previousEventTimestamp = 0;
    /**
     * Sum of the intervals addEvents adds at every event except a clock-in. It is the total shown
     * when the session is not active.
     */
    private long completedEventsDuration = 0;
    private boolean isTablet, isUiTestingEnabled;
    /**
     * Date of the last header written. clearTable sets all three to 0 so the first event after a
     * clear always gets a header.
     */
    private int currentMonth, currentDay, currentYear;
    private IDataAccess da;
    private Resources res;
    private TextView duration;
    private TextView total;
    private TextView statusLabel;
    private TextView buttonClock;
    private TextView buttonBreak;
    private TextView buttonLunch;
    private LinearLayout eventList;
    private Context context;
    private TimekeepingActivityListener listener;
    private TimekeepingModuleDefinition timekeepingModuleDefinition;
    private DateTimeFormatter timeFormat, dateFormat;
    /**
     * elapsedRealtime of the last accepted button press, used for the 500 ms debounce.
     */
    private long mLastClickTime = 0;

    /**
     * One listener serves all three buttons. Which status a press means comes from the view's tag,
     * set by updateButtonsFromTimekeepingModuleDef.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick ( View view )
        {
            // A press within 500 ms of the last accepted one is ignored, so a double tap records
            // one event. elapsedRealtime counts from boot and does not move when the wall clock is
            // changed.
            if ( SystemClock.elapsedRealtime() - mLastClickTime < 500 )
                return;
            mLastClickTime = SystemClock.elapsedRealtime();

            TimekeepingStatusDefinition statusDef = (TimekeepingStatusDefinition) view.getTag();
            TimekeepingEvent event = new TimekeepingEvent();
            DateTime now = new DateTime();

            // Seconds and millis are dropped so every event lands on a whole minute, e.g.
            // 10:42:37.512 becomes 10:42:00.000.
            event.setTimestamp ( now.minusSeconds ( now.getSecondOfMinute () ).minusMillis ( now.getMillisOfSecond () ) );
            event.setStatusId ( statusDef.getStatusId () );
            event.setRoot ( statusDef.isRoot () );
            event.setPaid ( statusDef.isPaid () );

            // Start or end is judged from the button's current text. addEvents shows the end label
            // while a status is in progress, so the same button toggles. Text that matches no
            // start label counts as an end.
            if ( ( ( TextView ) view ).getText ().toString().equals ( statusDef.getStartLabel ( context ) ) )
                event.setStart ( true );
            else
                event.setStart ( false );

            // Only a root start opens a new session, with a fresh id and the module's company
            // module id and version. Every other event joins the loaded session, so session must
            // be set here.
            if ( event.isRoot () && event.isStart () )
            {
                event.setSessionId ( da.getNewEntityId () );
                event.setCompanyModuleId ( module.getCompanyModuleId () );
                event.setModuleVersion ( module.getVersion () );
            }
            else
            {
                event.setSessionId ( session.getSessionId () );
                event.setCompanyModuleId ( session.getCompanyModuleId () );
                event.setModuleVersion ( session.getModuleVersion () );
                // Once this screen records an event other than a root start, addEvents keeps
                // showing the session even when its last event is a root end.
                new_from_TKA = false;
            }

            // The listener decides whether the event is kept. Only then is the session reread, and
            // after a root end the definition is reread too, since getTimekeepingModuleDef takes
            // the version from the session only while it is active.
            if ( listener.onTimekeepingEventSelected ( statusDef, event ) )
                refreshEventsDisplay ( true, event.isRoot () && !event.isStart () );
        }
    };

    @Override
    public void onAttach ( Activity context )
    {
        super.onAttach ( context );
        this.context = context;
        listener = ( TimekeepingActivityListener ) context; // Throws class cast exception when the activity doesn't implement the listener.
    }

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        Intent it = getActivity ().getIntent ();
        // Read from the host activity's intent, not from the fragment arguments, and 0 when
        // absent.
        formId = it.getLongExtra ( "formId", 0 );
        // A newly created screen starts in the mode where a finished session is shown empty.
        new_from_TKA = true;
        isUiTestingEnabled = Utilities.isUiTestingEnabled();
    }

    // ------------------------------------------------------------
    // Creates Options Menu from menu_timekeeping.xml
    // ------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu ( Menu menu, MenuInflater inflater )
    {
        inflater.inflate ( R.menu.menu_timekeeping, menu );
        super.onCreateOptionsMenu ( menu, inflater );
    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView ( inflater, container, savedInstanceState );
        View view = inflater.inflate ( R.layout.fragment_timekeeping, container, false );

        // da is set first. refreshEventsDisplay treats a null da as a view not yet built.
        da = DataAccess.getInstance ();
        res = context.getResources ();

        setHasOptionsMenu ( true );
        module = ( com.sollaren.customappbuilder.models.Module ) getArguments ().getSerializable ( "module" );
        // The session must be loaded before getTimekeepingModuleDef, which takes the module id and
        // version from it while it is active.
        session = da.getTimekeepingSession ( CURRENT_SESSION, false, false );

        // With no usable definition the buttons are never wired. The listener ends the fragment
        // and the bare view is returned.
        if ( getTimekeepingModuleDef () == false )
        {
            listener.fragmentAbort ();
            return view;
        }

        // Legacy events of an active session are passed to the data layer for submission before
        // the screen is built.
        if ( session.isActive () && session.hasLegacyEvents () )
        {
            Log.warn ( "Legacy timekeeping events present - submitting now" );
            da.submitLegacyTimekeepingEvents ( context, session.getSessionId (), timekeepingModuleDefinition );
        }

        isTablet = Utilities.isTablet ();

        // Set up title
        Utilities.setTitle ( ( AppCompatActivity ) getActivity (), module.getName() );

        // Initialize and configure UI elements
        statusLabel     = ( TextView ) view.findViewById ( R.id.timekeeping_status_label );
        buttonClock     = ( TextView ) view.findViewById ( R.id.timekeeping_button_clock );
        buttonBreak     = ( TextView ) view.findViewById ( R.id.timekeeping_button_break );
        buttonLunch     = ( TextView ) view.findViewById ( R.id.timekeeping_button_lunch );
        duration        = ( TextView ) view.findViewById ( R.id.timekeeping_duration );
        total           = ( TextView ) view.findViewById ( R.id.timekeeping_total );
        eventList       = ( LinearLayout ) view.findViewById ( R.id.timekeeping_event_list );

        // Button text is black on light button colors and white on dark ones.
        int buttonColor = Color.parseColor ( da.getButtonColor () );
        int textColor = res.getColor ( R.color.black_100 );

        if ( Utilities.isDarkColor ( buttonColor ) ) textColor = res.getColor ( R.color.white );

        // Pressed and focused states use the same color at alpha 190 of 255, about 75% opaque.
        int alphaColor = Color.argb ( 190, Color.red ( buttonColor ), Color.green ( buttonColor ), Color.blue ( buttonColor ) );

        // -------------------------------------------------------------------------------------------
        // The drawables have various items that can be in or out of focus and these
        // items have states such as STATE_PRESSED, STATE_FOCUSED, etc.
        // -------------------------------------------------------------------------------------------

        StateListDrawable drawableLunch = new StateListDrawable( );
        // States are matched in the order added. The empty state set matches anything, so it must
        // come last as the default.
        drawableLunch.addState( new int[]{android.R.attr.state_pressed}, new ColorDrawable( alphaColor ) );
        drawableLunch.addState ( new int[] { android.R.attr.state_focused }, new ColorDrawable ( alphaColor ) );
        drawableLunch.addState( new int[]{}, new ColorDrawable( buttonColor ));

        // Each button gets its own drawable instance.
        StateListDrawable drawableClock = new StateListDrawable( );
        drawableClock.addState( new int[]{android.R.attr.state_pressed}, new ColorDrawable( alphaColor ) );
        drawableClock.addState ( new int[] { android.R.attr.state_focused }, new ColorDrawable ( alphaColor ) );
        drawableClock.addState ( new int[] { }, new ColorDrawable ( buttonColor ));

        StateListDrawable drawableBreak = new StateListDrawable( );
        drawableBreak.addState( new int[]{android.R.attr.state_pressed}, new ColorDrawable( alphaColor ) );
        drawableBreak.addState ( new int[] { android.R.attr.state_focused }, new ColorDrawable ( alphaColor ) );
        drawableBreak.addState ( new int[] { }, new ColorDrawable ( buttonColor ));

        buttonClock.setBackgroundDrawable( drawableClock );
        buttonBreak.setBackgroundDrawable( drawableBreak );
        buttonLunch.setBackgroundDrawable( drawableLunch );
        buttonClock.setTextColor ( textColor );
        buttonBreak.setTextColor ( textColor );
        buttonLunch.setTextColor ( textColor );
        // Which status a press records depends on the tag, not on which button field was clicked.
        buttonClock.setOnClickListener ( buttonClickListener );
        buttonBreak.setOnClickListener ( buttonClickListener );
        buttonLunch.setOnClickListener ( buttonClickListener );

        // Sets button labels and tags before the list is filled. addEvents then overwrites the
        // labels to match the session.
        updateButtonsFromTimekeepingModuleDef();

        // Initialize formats for time and date display
        timeFormat = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter( requireContext() );
        // Both formatters must exist before the list is filled, since addEvents and addDateHeader
        // print with them.
        dateFormat = DateTimeFormatHelper.INSTANCE.getFullDateFormatter( requireContext() );

        // Populate list
        refreshEventsDisplay ( false, false );

        return view;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        // Only the list item is handled. Any other item returns false so other handlers can
        // process it.
        switch ( item.getItemId () )
        {
            case R.id.timekeeping_menu_list:
                listener.showList ();
                return true;
        }
        return false;
    }

    /**
     * Returns the last event addEvents replayed, or null when the session has no events or the
     * table was cleared.
     */
    public TimekeepingEvent getCurrentEvent ()
    {
        return currentEvent;
    }

    /**
     * Loads timekeepingModuleDefinition. An active session keeps the company module and version it
     * was started with; otherwise the module's own are used. Returns false, after logging and
     * showing a message, when no definition exists for that version or its engine version is
     * unsupported. Callers must then abort, because clearTable and
     * updateButtonsFromTimekeepingModuleDef read the definition.
     */
    private boolean getTimekeepingModuleDef ()
    {
        String expectedTkVersion;
        if ( session != null && session.isActive () )
        {
            expectedTkVersion = session.getModuleVersion ();
            Log.debug ( "Timekeeping session active, using timekeeping module - CompanyModuleId: {} Version: {}"
                    , session.getCompanyModuleId (), expectedTkVersion );
            timekeepingModuleDefinition = da.getModuleTimekeeingDefinition ( session.getCompanyModuleId (), expectedTkVersion );
        }
        else
        {
            expectedTkVersion = module.getVersion ();
            Log.debug ( "Timekeeping session not active, using timekeeping module - CompanyModuleId: {} Version: {}"
                    , module.getCompanyModuleId (), expectedTkVersion );
            timekeepingModuleDefinition = da.getModuleTimekeeingDefinition ( module.getCompanyModuleId (), expectedTkVersion );
        }

        if( timekeepingModuleDefinition == null )
        {
            Log.error( "Timekeeping screen aborted due to missing timekeeping module version - expected version: {}", expectedTkVersion );
            Utilities.showMessage( context, String.format( Locale.US, getResources().getString( R.string.timekeeping_module_error), expectedTkVersion ) );
            return false;
        }

        // Check TK module engine support.
        if( !timekeepingModuleDefinition.isEngineVersionSupported() )
        {
            Log.error ( "Timekeeping screen aborted due to engine version not supported - {}", timekeepingModuleDefinition.getEngineVersionsStr() );
            Utilities.showMessage( context, getResources().getString( R.string.module_engine_error ) );
            return false;
        }

        return true;
    }

    /**
     * Puts the module and form id into the fragment arguments. onCreateView reads the module back
     * under the same "module" key.
     */
    public static TimekeepingFragment newInstance(com.sollaren.customappbuilder.models.Module module, long formId ) {
        TimekeepingFragment timekeepingFragment = new TimekeepingFragment();

        Bundle args = new Bundle();
        args.putSerializable("module", module);
        args.putLong("formId", formId);
        timekeepingFragment.setArguments(args);

        return timekeepingFragment;
    }

    /**
     * Rebuilds the screen. loadSession rereads the current session.
     * loadTimekeepingModuleDefinition also rereads the definition and ends the fragment if that
     * fails, before any view is touched.
     */
    public void refreshEventsDisplay( boolean loadSession, boolean loadTimekeepingModuleDefinition )
    {
        // da is null until onCreateView runs, so a call made before the view exists does nothing.
        if ( da == null ){
            return;
        }

        if ( loadSession ){
            session = da.getTimekeepingSession ( CURRENT_SESSION, false, false );
        }

        if ( loadTimekeepingModuleDefinition && getTimekeepingModuleDef () == false )
        {
            listener.fragmentAbort();
            return;
        }

        // Set status definitions and button text to new values
        updateButtonsFromTimekeepingModuleDef();

        addEvents ();

        // Failed submissions are reported to the listener only after the list has been drawn.
        if( session.hasFailedEvents() )
        {
            Log.error( "Timekeeping submission failures detected - state sync started" );
            listener.failedEventsDetected();
        }
    }

    /**
     * Events are replayed in the session's order, and each branch overwrites button text,
     * visibility and the status label. The last event therefore sets the final state, and the
     * duration fields hold its sums.
     */
    public void addEvents ()
    {
        // Input:   this.session is a valid, up to date TK session
        // Output:  the fragment UI is updated to show the latest TK session
        // Method:  events in the TK session are processed one by one and UI modifications are accrued

        clearTable ();

        // Walk through list of events and add a line item for each.
        for ( TimekeepingEvent event : session.getTimekeepingEvents () )
        {
            currentEvent = event;
            // Looked up by id in the current definition to get the start and end labels.
            currentStatusDef = timekeepingModuleDefinition.findStatusDefinitionByStatusId ( currentEvent.getStatusId () );

            // A header is written whenever an event's date differs from the last header. This
            // gives one header per day only while a day's events are adjacent.
            if (( currentEvent.getTimestamp ().getYear () != currentYear )
                    || ( currentEvent.getTimestamp ().getMonthOfYear () != currentMonth )
                    || ( currentEvent.getTimestamp ().getDayOfMonth () != currentDay ) )
            {
                addDateHeader ( currentEvent.getTimestamp () );
            }

            TableRow row = new TableRow ( context );
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams ( TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f );

            TextView tvLabel = new TextViewRobotoLight( context );
            TextView tvTimestamp = new TextViewRobotoLight( context );

            tvLabel.setLayoutParams ( layoutParams );
            tvTimestamp.setLayoutParams ( layoutParams );

            // getDimension returns pixels. Dividing by density gives dp, which setTextSize scales
            // back, e.g. 36 px at density 2 becomes 18 dp and renders as 36 px.
            float textSize = res.getDimension ( R.dimen.medium_text_size )
                    / context.getResources ().getDisplayMetrics ().density;

            tvLabel.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, textSize );
            tvLabel.setTextColor ( Color.DKGRAY );
            tvTimestamp.setTextColor ( Color.DKGRAY );

            tvTimestamp.setGravity ( Gravity.RIGHT );

            row.addView ( tvLabel );
            row.addView ( tvTimestamp );

            long timestamp = currentEvent.getTimestamp ().getMillis ();
            String label = null;

            // Check the event tag and set the UI layout accordingly.
            switch ( currentEvent.getStatusId () )
            {
                // A root start shows the end label on the clock button and makes break and lunch
                // available. A root end brings back the clocked-out look.
                case 1: // clock in / clock out

                    if ( currentEvent.isStart () )
                    {
                        buttonClock.setText ( currentStatusDef.getEndLabel ( context ) );
                        buttonLunch.setVisibility ( View.VISIBLE );
                        buttonBreak.setVisibility ( View.VISIBLE );
                        statusLabel.setText ( res.getString ( R.string.status_clocked_in ) );
                        duration.setVisibility ( View.VISIBLE );
                        label = currentStatusDef.getStartLabel ( context );

                        if ( isUiTestingEnabled ) setClockInUiTestingState();
                    }
                    else
                    {
                        buttonClock.setText ( currentStatusDef.getStartLabel ( context ) );
                        buttonBreak.setVisibility ( View.GONE );
                        buttonLunch.setVisibility ( View.GONE );
                        statusLabel.setText ( res.getString ( R.string.status_clocked_out ) );
                        duration.setVisibility ( View.GONE );
                        label = currentStatusDef.getEndLabel ( context );

                        // Adds the span since the previous event. A clock-in adds nothing, so only
                        // intervals after it are counted.
                        completedEventsDuration += ( timestamp - previousEventTimestamp );

                        if ( isUiTestingEnabled )
                            buttonClock.setContentDescription ( res.getString ( R.string.timekeeping_clock_in ) );
                    }
                    // Every clock row is clickable and tagged. Only rows with a form preview get
                    // the arrow and a click action.
                    row.setClickable ( true );
                    row.setTag ( currentEvent );

                    ImageView ivArrow = new ImageView ( context );
                    ivArrow.setImageResource ( R.drawable.arrow_time );

                    TableRow.LayoutParams arrowParams = new TableRow.LayoutParams ( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT );
                    arrowParams.gravity = Gravity.CENTER;
                    // The 20 is in pixels, not dp.
                    arrowParams.leftMargin = 20;

                    if ( currentEvent.getHasFormPreview() )
                    {
                        row.addView ( ivArrow, arrowParams );

                        row.setContentDescription( res.getString(R.string.timekeeping_clock_in_form) );

                        row.setOnClickListener ( new View.OnClickListener ()
                        {
                            @Override
                            public void onClick ( View rowView )
                            {
                                // The event comes from the row's tag set above, so each row opens
                                // its own event.
                                TimekeepingEvent event = ( TimekeepingEvent ) rowView.getTag ();

                                if ( event != null )
                                {
                                    Intent it = new Intent ( context, FormPreviewActivity.class );

                                    String clockInOut = event.isStart () ? getResources ().getString ( R.string.clock_in ) : getResources ().getString ( R.string.clock_out );
                                    // The title is the clock-in or clock-out text, " : ", then the
                                    // event's short time.
                                    String formName = clockInOut + " : " + timeFormat.print ( event.getTimestamp () );

                                    it.putExtra ( "name", formName );
                                    it.putExtra ( "id", event.getId () );
                                    it.putExtra( "timekeeping_form", true);

                                    startActivity ( it );
                                }
                            }
                        } );
                    }

                    break;

                // A break start hides clock and lunch so the break can only be ended. Its end
                // brings them back.
                case 2: // break

                    if ( !currentEvent.isStart () )
                    {
                        buttonBreak.setText ( currentStatusDef.getStartLabel ( context ) );
                        buttonClock.setVisibility ( View.VISIBLE );
                        buttonLunch.setVisibility ( View.VISIBLE );
                        statusLabel.setText ( res.getString ( R.string.status_clocked_in ) );
                        label = currentStatusDef.getEndLabel ( context );

                        completedEventsDuration += ( timestamp - previousEventTimestamp );

                        if ( isUiTestingEnabled ) setClockInUiTestingState();
                    }
                    else
                    {
                        buttonBreak.setText ( currentStatusDef.getEndLabel ( context ) );
                        buttonClock.setVisibility ( View.GONE );
                        buttonLunch.setVisibility ( View.GONE );
                        buttonBreak.setVisibility ( View.VISIBLE );
                        statusLabel.setText ( res.getString ( R.string.status_on_break ) );
                        label = currentStatusDef.getStartLabel ( context );

                        // Break start and end both add their interval. With clock-in 9:00, break
                        // 10:00, back 10:15 and clock-out 12:00, the sum is 1:00 + 0:15 + 1:45 =
                        // 3:00, break included.
                        completedEventsDuration += ( timestamp - previousEventTimestamp );

                        if ( isUiTestingEnabled )
                            buttonBreak.setContentDescription ( res.getString ( R.string.timekeeping_break_end ) );
                    }
                    break;

                // Lunch mirrors break with its own button and status text.
                case 3: // lunch

                    if ( !currentEvent.isStart () )
                    {
                        buttonLunch.setText ( currentStatusDef.getStartLabel ( context ) );
                        buttonClock.setVisibility ( View.VISIBLE );
                        buttonBreak.setVisibility ( View.VISIBLE );
                        statusLabel.setText ( res.getString ( R.string.status_clocked_in ) );
                        label = currentStatusDef.getEndLabel ( context );

                        completedEventsDuration += ( timestamp - previousEventTimestamp );

                        if ( isUiTestingEnabled ) setClockInUiTestingState();
                    }
                    else
                    {
                        buttonLunch.setText ( currentStatusDef.getEndLabel ( context ) );
                        buttonClock.setVisibility ( View.GONE );
                        buttonBreak.setVisibility ( View.GONE );
                        buttonLunch.setVisibility ( View.VISIBLE );
                        statusLabel.setText ( res.getString ( R.string.status_on_lunch ) );
                        label = currentStatusDef.getStartLabel ( context );

                        completedEventsDuration += ( timestamp - previousEventTimestamp );

                        if ( isUiTestingEnabled )
                            buttonLunch.setContentDescription ( res.getString ( R.string.timekeeping_lunch_end ) );
                    }
                    break;

            }

            // Each event becomes the start of the next interval.
            previousEventTimestamp = timestamp;
            // For a status id other than 1, 2 or 3, label stays null and the buttons keep their
            // state.
            tvLabel.setText ( label );
            tvTimestamp.setText ( timeFormat.print ( currentEvent.getTimestamp () ) );

            eventList.addView ( row );
        }

        // Session recently submitted and refreshed.
        if ( new_from_TKA && currentEvent != null && ( currentEvent.isRoot()  && !currentEvent.isStart() ) )
        {
            clearTable();
        }

        // Runs after any clearing. With currentEvent null it changes nothing and the reset values
        // stay.
        updateTimes ();
    }

    /**
     * Fills duration and total using the time now. The total is now minus session start while the
     * session is active, else the accumulated sum. The duration is the time since the last event
     * when that event is a start, else the total.
     */
    public void updateTimes()
    {
        if ( currentEvent != null )
        {
            DateTime dateTime = new DateTime();
            long timestamp = dateTime.getMillis ();

            long totalTimestamp = 0;
            if (session.isActive())
            {
                totalTimestamp = timestamp - session.getSessionStart().getMillis();
            }
            else
            {
                totalTimestamp = completedEventsDuration;
            }

            if ( currentEvent.isStart () )
            {
                // e.g. break start at 10:00 and now 10:20 gives 1,200,000 ms, shown as 0:20 after
                // the on-break text.
                long durationTimestamp = timestamp - previousEventTimestamp;
                duration.setText( getDurationString( durationTimestamp ) );
            }
            else
            {
                duration.setText( getDurationString( totalTimestamp ) );
            }

            total.setText( getTotalString( totalTimestamp ) );
        }
    }

    /**
     * Prefix by the last event's status: a root start gets the clocked-in text and a root end gets
     * none. Break and lunch get their own text while started and the clocked-in text once ended.
     */
    private String getDurationString ( long timestamp )
    {
        StringBuilder sb = new StringBuilder ();

        switch ( currentEvent.getStatusId() )
        {
            case 1: // clock in / clock out

                if ( currentEvent.isStart () ) sb.append( res.getString( R.string.duration_clocked_in ) );

                break;

            case 2: // break

                sb.append( currentEvent.isStart() ? res.getString( R.string.duration_on_break ) : res.getString ( R.string.duration_clocked_in ) );
                break;

            case 3: // lunch

                sb.append( currentEvent.isStart() ? res.getString( R.string.duration_on_lunch ) : res.getString ( R.string.duration_clocked_in ) );
                break;
        }

        long timeElapsedByHours = TimeUnit.MILLISECONDS.toHours( timestamp );
        // Whole hours are removed before minutes are counted: 5,430,000 ms gives 1 hour, and the
        // 1,830,000 ms left give 30 minutes.
        long timeElapsedByMinutes =  TimeUnit.MILLISECONDS.toMinutes( timestamp - 3600000 * timeElapsedByHours);

        // After a root end the prefix is empty, so the text starts with this space.
        sb.append( " ")
                .append( timeElapsedByHours )
                .append( ":" );
        // Minutes are padded to two digits but hours are not, so 65 minutes prints 1:05.
        if( timeElapsedByMinutes < 10 ) sb.append( "0");
        sb.append( timeElapsedByMinutes );

        return sb.toString();

    }

    /**
     * Uses the same hours:minutes as getDurationString, without a prefix or space. For example, 0
     * gives 0:00.
     */
    private String getTotalString( long timestamp )
    {
        StringBuilder sb = new StringBuilder ();
        long timeElapsedByHours = TimeUnit.MILLISECONDS.toHours( timestamp );
        long timeElapsedByMinutes =  TimeUnit.MILLISECONDS.toMinutes( timestamp - 3600000 * timeElapsedByHours);
        sb.append( timeElapsedByHours )
                .append( ":" );
        if( timeElapsedByMinutes < 10 ) sb.append( "0" );
        sb.append( timeElapsedByMinutes );

        return sb.toString();
    }

    // ADD DATE HEADER
    private void addDateHeader ( DateTime timeStamp )
    {
        // Records the header's date so addEvents writes the next header only when the date
        // changes.
        currentYear = timeStamp.getYear ();
        currentMonth = timeStamp.getMonthOfYear ();
        currentDay = timeStamp.getDayOfMonth ();

        TextView tvDateHeader = new TextViewRobotoLight( context );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

        // Same pixel-to-dp conversion as the rows, using the larger dimension.
        float textSize = context.getResources ().getDimension ( R.dimen.huge_text_size )
                / context.getResources ().getDisplayMetrics ().density;

        tvDateHeader.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, textSize );
        tvDateHeader.setTextColor ( Color.DKGRAY );
        tvDateHeader.setLayoutParams ( params );
        // Left aligned on tablets, centered otherwise.
        tvDateHeader.setGravity ( isTablet ? Gravity.LEFT : Gravity.CENTER );
        tvDateHeader.setText ( dateFormat.print( timeStamp ) );
        eventList.addView ( tvDateHeader );
    }

    // CLEAR TABLE
    private void clearTable ()
    {
        // Removes all rows and headers and puts the screen in the clocked-out state, which
        // addEvents then overwrites while replaying.
        eventList.removeAllViews ();

        // Zero matches no real date, so the next event always gets a header.
        currentYear = 0;
        currentMonth = 0;
        currentDay = 0;

        // With currentEvent null, updateTimes does nothing until an event is replayed.
        currentEvent = null;

        resetTotal ();
        resetDuration ();

        // Needs timekeepingModuleDefinition loaded, as the label comes from its root status.
        buttonClock.setText ( timekeepingModuleDefinition.getRoot().getStartLabel( context ) );
        buttonClock.setVisibility ( View.VISIBLE );
        buttonBreak.setVisibility ( View.GONE );
        buttonLunch.setVisibility ( View.GONE );

        statusLabel.setText ( res.getString( R.string.status_clocked_out ) );
        duration.setVisibility ( View.GONE );

        if ( isUiTestingEnabled ) buttonClock.setContentDescription ( res.getString ( R.string.timekeeping_clock_in ) );
    }

    // RESET DURATION AND TOTAL
    private void resetDuration()
    {
        // A zero start point means a later clock-in measures nothing from it, since clock-ins add
        // no interval.
        previousEventTimestamp = 0;
        duration.setText ( "" );
    }
    private void resetTotal()
    {
        completedEventsDuration = 0;
        // Shows 0:00.
        total.setText ( getTotalString( completedEventsDuration ) );
    }

    // SET CLOCK IN UI TEST STATE
    private void setClockInUiTestingState()
    {
        // Content descriptions for UI tests, set whenever the state becomes clocked in.
        buttonClock.setContentDescription( res.getString( R.string.timekeeping_clock_out ) );
        buttonBreak.setContentDescription( res.getString( R.string.timekeeping_break_start ) );
        buttonLunch.setContentDescription( res.getString( R.string.timekeeping_lunch_start ) );
    }

    // SET NEW FROM TKA
    private void setNew_from_TKA ( boolean value )
    {
        this.new_from_TKA = value;
    }

    /**
     * Puts the root start label and root definition on the clock button, then gives each break
     * definition to a button: paid ones go to the break button and unpaid ones to the lunch
     * button. If several share a kind, the last in the list wins. These tags are what the click
     * handler reads, so this must run before any press.
     */
    private void updateButtonsFromTimekeepingModuleDef()
    {
        buttonClock.setText ( timekeepingModuleDefinition.getRoot().getStartLabel( context ) );
        buttonClock.setTag ( timekeepingModuleDefinition.getRoot() );

        TextView tvCurrentButton;
        for( TimekeepingStatusDefinition statusDef : timekeepingModuleDefinition.getBreaks() )
        {
            if ( statusDef.isPaid() )
            {
                buttonBreak.setText( statusDef.getStartLabel( context ) );
                tvCurrentButton = buttonBreak;
            }
            else
            {
                buttonLunch.setText( statusDef.getStartLabel( context ) );
                tvCurrentButton = buttonLunch;
            }
            tvCurrentButton.setTag( statusDef );
        }
    }

}
