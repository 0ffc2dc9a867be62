package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomDriverPunchLandingAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Driver punch landing fragment used to display a list of recently submitted driver punch forms.
 */
public class DriverPunchLandingFragment extends BaseFragment implements ConfirmDialogFragment.Listener {
	/**
	 * Stored punch time meaning the timer is forced hidden. Both the timer display and the
	 * too-early check treat it as no recent punch.
	 */
	public static final long DRIVER_PUNCH_FORCE_HIDE_FLAG = -1;
	/**
	 * The timer shows only while less than 3 h (10,800,000 ms) has passed since the last punch.
	 */
	public static final long DRIVER_PUNCH_TIME_B4_HIDE = TimeUnit.HOURS.toMillis(3);
	/**
	 * A new punch within 30 min (1,800,000 ms) of the last one asks for confirmation.
	 */
	private static final long DRIVER_PUNCH_TIME_B4_WARNING = TimeUnit.MINUTES.toMillis(30);
	/**
	 * Label refresh period: 10 s.
	 */
	private static final long DRIVER_PUNCH_TIME_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(10);
	private static final int DIALOG_ID_PUNCH_TOO_SOON = 1;

	private static final String COMPANY_MODULE_ID = "companyModuleId";
	private static final String IS_DRIVER_PUNCH = "isDriverPunch";

	public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment";

	private Activity context;
	private IDataAccess da;

	private CustomDriverPunchLandingAdapter adapter;
	private FormOptionsActivityListener listener;

	private long companyModuleId;
	private boolean isDriverPunch;

	private TextView driverPunchTimerLabel;
	private Handler handler;

	/**
	 * Checks if the timer should display.
	 *
	 * @return true if the fragment is resumed, the timer isn't forced hidden and the hide time hasn't passed yet.
	 */
	private boolean canShowDriverPunchTimer() {
		long timer = getElapsedDriverPunchTimeMs();
		long punchTime = da.getDriverPunchTimeMs();

		// isResumed stops the runnable from reposting itself once the fragment is paused.
		return isResumed() && punchTime != DRIVER_PUNCH_FORCE_HIDE_FLAG && timer < DRIVER_PUNCH_TIME_B4_HIDE;
	}

	/**
	 * Return a boolean value representing whether was too early to punch or not.
	 *
	 * @return true if it is too early to punch, false otherwise.
	 */
	private boolean checkDriverPunchTooEarly() {
		long timer = getElapsedDriverPunchTimeMs();
		long punchTime = da.getDriverPunchTimeMs();

		// Uses <=, so a punch at exactly 30 min still counts as too early.
		if (punchTime != DRIVER_PUNCH_FORCE_HIDE_FLAG && timer <= DRIVER_PUNCH_TIME_B4_WARNING) {
			Log.debug("checkDriverPunchTooEarly(): Punch with {} remaining - too early", timer);
			return true;
		} else {
			if (punchTime == DRIVER_PUNCH_FORCE_HIDE_FLAG) {
				Log.debug("checkDriverPunchTooEarly(): Punch timer was forced hidden - ok");
			} else {
				Log.debug("checkDriverPunchTooEarly(): Punch with {} remaining - ok", timer);
			}
			return false;
		}
	}

	/**
	 * @return the time, in milliseconds, since the last time the driver punched.
	 */
	private long getElapsedDriverPunchTimeMs() {
		// A stored time later than now gives a negative value, which passes both the 30-minute and
		// the 3-hour checks.
		return System.currentTimeMillis() - da.getDriverPunchTimeMs();
	}

	/**
	 * Hide timer.
	 */
	private void hideDriverPunchTimer() {
		// Removing queued callbacks ends the 10 s repeat loop so nothing updates the label while
		// paused.
		handler.removeCallbacks(displayDriverPunchTimer);
		driverPunchTimerLabel.setVisibility(View.GONE);
	}

	/**
	 * @return a new instance of DriverPunchLandingFragment, adding the parameters into a bundle and setting them as arguments.
	 */
	public static DriverPunchLandingFragment newInstance(long companyModuleId, boolean isDriverPunch) {
		DriverPunchLandingFragment instance = new DriverPunchLandingFragment();

		Bundle args = new Bundle();
		args.putLong(COMPANY_MODULE_ID, companyModuleId);
		args.putBoolean(IS_DRIVER_PUNCH, isDriverPunch);

		instance.setArguments(args);
		return instance;
	}

	/**
	 * Runnable to display the driver punch timer until the time exceeds three hours.
	 */
	private Runnable displayDriverPunchTimer = new Runnable() {
		@Override
		public void run() {
			long time = getElapsedDriverPunchTimeMs();
			// Milliseconds are truncated to whole seconds; for example, 125,900 ms becomes 125 s.
			String timer = Utilities.convertSecondsToHMmSs(time / 1000, false);
			driverPunchTimerLabel.setText(String.format(Locale.US, getString(R.string.time_since_last_punch), timer));

			// Reposts itself every 10 s while showing is allowed. Otherwise the label is hidden
			// and the loop ends.
			if (canShowDriverPunchTimer()) {
				handler.postDelayed(this, DRIVER_PUNCH_TIME_UPDATE_INTERVAL);
			} else {
				Log.debug("displayDriverPunchTimer.run(): Hiding punch timer");
				driverPunchTimerLabel.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Handles showing and hiding the timer since the last time driver has punched
	 */
	private void showDriverPunchTimer() {
		if (canShowDriverPunchTimer()) {
			Log.debug("showDriverPunchTimer(): Showing punch timer");
			driverPunchTimerLabel.setVisibility(View.VISIBLE);
			// post rather than postDelayed, so the label gets its text immediately instead of
			// after 10 s.
			handler.post(displayDriverPunchTimer);
		} else {
			Log.debug("showDriverPunchTimer(): Hiding punch timer");
			driverPunchTimerLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Display a dialog box letting the driver know they have punched too early and if they want to continue.
	 */
	private void showDriverPunchWarningDialog() {
		Log.debug("showDriverPunchWarningDialog(): Showing punch warning dialog");
		// 1,800,000 / 60,000 = 30, so the message receives the limit in minutes.
		ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(DIALOG_ID_PUNCH_TOO_SOON, getString(R.string.driver_punch_warning, DRIVER_PUNCH_TIME_B4_WARNING / (60 * 1000)), R.string.yes, R.string.no, 0);
		// The target fragment lets the dialog's answer reach this fragment's Listener methods.
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
	}

	@Override
	public void dialogNegative(int requestCode, Object data) {
		Log.debug("dialogPositive(): Driver responded no");
	}

	@Override
	public void dialogPositive(int requestCode, Object data) {
		// Only the too-soon dialog continues. It passes the same arguments as the new button's
		// direct path.
		if (requestCode == DIALOG_ID_PUNCH_TOO_SOON) {
			Log.debug("dialogPositive(): Driver responded yes");
			listener.onOptionSelected(1000, true);
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// The host activity must implement FormOptionsActivityListener, or attaching throws
		// ClassCastException.
		listener = (FormOptionsActivityListener) context;
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		da = DataAccess.getInstance();
		companyModuleId = getArguments().getLong(COMPANY_MODULE_ID);
		isDriverPunch = getArguments().getBoolean(IS_DRIVER_PUNCH);

		// A no-argument Handler binds to the looper of the thread calling onCreate, so the timer
		// runnable updates views on that thread.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_driver_punch_landing, container, false);

		driverPunchTimerLabel = (TextView) view.findViewById(R.id.driver_punch_timer_label);

		// Create the driver punch listview
		final Button closeButton = (Button) view.findViewById(R.id.driver_punch_close);
		final Button newButton = (Button) view.findViewById(R.id.driver_punch_new);
		final ListView driverPunchList = (ListView) view.findViewById(R.id.driver_punch_listview);

		driverPunchList.setEmptyView(view.findViewById(R.id.driver_punch_listview_empty));

		// Set the key listeners, if touch isn't available.
		if (!Utilities.isTouchAvailable(context)) {
			driverPunchList.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						closeButton.requestFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						newButton.requestFocus();
						return true;
					}
					return false;
				}
			});
		}
		adapter = new CustomDriverPunchLandingAdapter(context);
		driverPunchList.setAdapter(adapter);

		// Clicking on close notifies the listener to close.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClose();
			}
		});

		// Clicking on new will open a new driver punch
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The too-early check applies only to driver punch modules; other modules open a
				// new form directly.
				if (isDriverPunch && checkDriverPunchTooEarly()) {
					showDriverPunchWarningDialog();
				} else {
					listener.onOptionSelected(1000, true);
				}
			}
		});

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isDriverPunch) {
			// The timer is started in onResume and stopped here, so it runs only while the
			// fragment is in the foreground.
			hideDriverPunchTimer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();

		// Display the timer since last punch, and schedule updates of the timer.
		if (isDriverPunch) {
			showDriverPunchTimer();
		}
	}

	/**
	 * Update the submission history displayed in the list.
	 */
	public void updateList() {

		// The adapter is null until onCreateView runs, so calls made before then do nothing.
		if (adapter != null) {
			List<SubmissionHistoryItem> submissionHistoryList = da.getFormSubmissionHistoryList(companyModuleId, SortOrder.Descending);
			adapter.updateItems(submissionHistoryList);
		}
	}
}
