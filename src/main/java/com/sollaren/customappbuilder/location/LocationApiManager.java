/*
 * Drives location and motion sensing for the given service class. It hands GPS or network fixes,
 * activity-recognition results and timed tick alarms to that service as PendingIntents. connect()
 * starts the Google API client and the 5-second monitor tick. processMonitorTick() then retries a
 * failed client connection, posts or clears the location-settings notification and runs timed
 * accelerometer checks. pause() swaps that tick for a 30-second schedule tick, and resume() swaps
 * back. The apisConnected and firstAlarm fields, shared by both ticks, decide whether a one-shot
 * alarm may be set and which delay it uses.
 */
package com.sollaren.customappbuilder.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to all location APIs used by Ping.
 */
public class LocationApiManager implements ILocationApiManager,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ISensorMotionListener, GpsStatus.Listener {

    /**
     * onMotion attaches its synthesized ActivityRecognitionResult under this fixed extra name.
     */
    private static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";
	/**
	 * 60 000 ms; onConnectionFailed adds this to elapsedRealtime to set the deadline that
	 * checkGoogleApiClientReconnect tests on each monitor tick.
	 */
	private static final long GOOGLE_API_CLIENT_RECONNECT_DELAY_MS = 1 * 60 * 1000;

	/**
	 * Length of each accelerometer run that serviceManualMotionCheck starts: 10 000 ms.
	 */
	private static final long MANUAL_MOTION_CHECK_DURATION_MS = 10 * 1000;
	/**
	 * Time interval between manual motion checks.
	 */
	private static final long MANUAL_MOTION_CHECK_INTERVAL_MS = 30 * 1000;
	/**
	 * Monitor tick: the first alarm after a start or cancel fires 10 s out, and later ones 5 s
	 * apart, as chosen by firstAlarm in startTickAlarm.
	 */
	private static final int MONITOR_TICK_DELAY_MS = 10 * 1000;
	private static final int MONITOR_TICK_INTERVAL_MS = 5 * 1000;
	/**
	 * Schedule tick used while paused: 30 s for the first alarm and for each later one.
	 */
	private static final int SCHEDULE_TICK_DELAY_MS = 30 * 1000;
	private static final int SCHEDULE_TICK_INTERVAL_MS = 30 * 1000;
	/**
	 * Notification states kept in lastLocationNotificationShown; the values only need to differ so
	 * a change of state can be detected.
	 */
	private static final int SHOW_GPS_LOCATION_DISABLED = 4;
	private static final int SHOW_LOCATION_DISABLED = 2;
	private static final int SHOW_LOCATION_PERMISSION_DISABLED = 1;
	private static final int SHOW_NETWORK_LOCATION_DISABLED = 3;
	private static final int SHOW_NOTHING = 0;

	private static final Logger Log = LoggerFactory.getLogger(LocationApiManager.class);
	/**
	 * Passed unchanged to requestActivityUpdates as the detection interval.
	 */
	private int activityInterval;
	private PendingIntent activityUpdatePendingIntent;
	/**
	 * Gates the one-shot alarms in startTickAlarm; connect and pause set it, disconnect and resume
	 * clear it.
	 */
	private boolean apisConnected;
	private Context context;
	/** Google API. */

	private GoogleApiClient googleApiClient;
	/**
	 * Elapsed-realtime deadline for the next client connect attempt; 0 means none is pending.
	 */
	private long googleApiClientReconnectAt;
	private boolean hasAccelerometer;
	private boolean hasPlayServicesApi;
	private ILocationApiManagerListener locationApiManagerListener;
	private LocationManager locationManager;
	private PendingIntent locationUpdatePendingIntent;
	/**
	 * The SHOW_* state last acted on, so each state posts its notification once and a return to
	 * SHOW_NOTHING cancels it.
	 */
	private int lastLocationNotificationShown;
	/**
	 * Elapsed-realtime when the last accelerometer run was started; 0 means none yet.
	 */
	private long lastManualMotionCheckAt;
	private PendingIntent monitorTickPendingIntent;
	/**
	 * Non-null only when an accelerometer was found; every use is guarded by hasAccelerometer.
	 */
	private SensorMonitor sensorMonitor;
	private PendingIntent scheduleTickPendingIntent;
	/**
	 * True until a one-shot alarm is set. Both tick alarms share it and cancelTickAlarm sets it
	 * back, so the next alarm after any cancel uses its start delay.
	 */
	private boolean firstAlarm;
	private PendingIntent forcePingRateChangePendingIntent;

    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US);

	/**
	 * Constructor.
	 *  @param context Application context
	 * @param activityInterval Time interval between activity tests (ms)
	 * @param serviceClass The intent service to start
	 * @param locationApiManagerListener Listener notified of API and location state changes
	 * @param hasPlayServicesApi Whether the Google Play services API is available
	 */
	LocationApiManager(Context context, int activityInterval, Class serviceClass,
			ILocationApiManagerListener locationApiManagerListener, boolean hasPlayServicesApi) {

		this.firstAlarm = true;
		this.lastManualMotionCheckAt = 0;
		this.googleApiClientReconnectAt = 0;
		this.lastLocationNotificationShown = SHOW_NOTHING;
		this.apisConnected = false;
		this.hasAccelerometer = false;
		this.context = context;
		this.activityInterval = activityInterval;
		this.locationApiManagerListener = locationApiManagerListener;
		this.hasPlayServicesApi = hasPlayServicesApi;

		// context must already be set: the accelerometer search below and every later
		// system-service lookup read it.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Look for an accelerometer
		detectAccelerometer();

		Intent intent;

		// Create activity recognition intent
		intent = new Intent(context, serviceClass);
		intent.setAction("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
		// All five PendingIntents share request code 1 but differ by action, so each stays
		// distinct. Only this one replaces an existing match. They are mutable because the
		// system and the activity recognizer add their results as extras.
		activityUpdatePendingIntent = PendingIntent.getService
				(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

		// Create location update intent
		intent = new Intent(context, serviceClass);
		intent.setAction("com.sollaren.customappbuilder.location.LOCATION_UPDATE");
		locationUpdatePendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

		// Create the location monitor tick intent
		intent = new Intent(context, serviceClass);
		intent.setAction("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK");
		monitorTickPendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

		// Create the schedule monitor tick intent
		intent = new Intent(context, serviceClass);
		intent.setAction("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK");
		scheduleTickPendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

		// Create force ping rate change intent
		intent = new Intent(context, serviceClass);
		intent.setAction("com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE");
		forcePingRateChangePendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

		// Built only after detectAccelerometer has set the flag; on devices without one,
		// sensorMonitor stays null.
		if (hasAccelerometer) {
			sensorMonitor = new SensorMonitor(context, this);
		}
	}

	/**
	 * Cancel the tick alarm.
	 */
	private void cancelTickAlarm(String name, PendingIntent pi) {

		Log.debug("Canceling alarm {}", name);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Cancellation matches on the PendingIntent, so it removes both the repeating alarm and
		// the one-shot kind set for this action.
		am.cancel(pi);

		// Because the flag is shared, cancelling either tick also makes the other tick's next
		// alarm use its start delay.
		firstAlarm = true;
	}

	/**
	 * Check to see if we need to retry the Google API client connection.
	 */
	private void checkGoogleApiClientReconnect() {

		// The deadline is not cleared here. It stays set until onConnected or
		// disconnectGoogleApiClient resets it, so every tick past the deadline calls connect
		// again.
		if (googleApiClientReconnectAt > 0) {
			if (SystemClock.elapsedRealtime() >= googleApiClientReconnectAt) {
				connectGoogleApiClient();
			}
		}
	}

	/**
	 * Check for location settings that don't allow normal operation of the app.
	 */
	private void checkLocationModeSettings() {

		int showWhat = SHOW_NOTHING;

		// These four flags are true when the provider is off or the permission is missing, the
		// reverse of what the calls return.
		boolean gpsMode = !isGpsLocationEnabled();
		boolean networkMode = !isNetworkLocationEnabled();

		boolean gpsPermission = !isGpsLocationPermissionGranted();
		boolean networkPermission = !isNetworkLocationPermissionGranted();

		Resources r = context.getResources();

		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		String title = null;              // Notification title
		String text = null;               // Notification message
		Intent targetIntent = null;       // Intent to start when user taps notification

		// Pick which notification message to show if any

		if (gpsPermission || networkPermission) {

			// Current app state:  Location permission(s) denied

			showWhat = SHOW_LOCATION_PERMISSION_DISABLED;

		} else if (networkMode && gpsMode) {

			// Current app state:  No location modes are enabled

			showWhat = SHOW_LOCATION_DISABLED;

		} else if (networkMode) {

			// Current app state:  Network location mode is disabled

			showWhat = SHOW_NETWORK_LOCATION_DISABLED;

		} else if (gpsMode) {

			// Current app state:  GPS location mode is disabled (network location is on)

			showWhat = SHOW_GPS_LOCATION_DISABLED;

		}

		// Example: permissions granted, network on, GPS off gives state 4. The first check posts
		// the GPS notification, later checks in that state post nothing, and once both providers
		// are on, state 0 cancels it.
		switch (showWhat) {

			case SHOW_NOTHING:

				// Cancels only on the transition back to normal, not on every tick.
				if (lastLocationNotificationShown != SHOW_NOTHING) {
					Log.debug("checkLocationModeSettings(): GPS and network location enabled and permission granted");
					NotificationMgr.cancelNotification(context, 1006);
				}

				lastLocationNotificationShown = SHOW_NOTHING;

				break;

			case SHOW_LOCATION_PERMISSION_DISABLED:

				// Each case acts only on entering its state, so an unchanged state leaves title,
				// text and targetIntent null.
				if (lastLocationNotificationShown != SHOW_LOCATION_PERMISSION_DISABLED) {

					lastLocationNotificationShown = SHOW_LOCATION_PERMISSION_DISABLED;

					if (networkPermission) {
						Log.error("checkLocationModeSettings(): Network location permission denied");
					}
					if (gpsPermission) {
						Log.error("checkLocationModeSettings(): GPS location permission denied");
					}

					title = r.getString(R.string.location_permission_disabled);

					text = context.getString(R.string.enable_location_permission);

					// Create intent to start app settings form

					Uri uri = Uri.fromParts("package", context.getPackageName(), null);
					// Opens this app's own details page in system settings, where the location
					// permission can be granted.
					targetIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					targetIntent.setData(uri);

					// Only this case and the all-disabled case tell the listener; a single
					// disabled provider only gets a notification.
					locationApiManagerListener.onLocationDisabled();
				}

				break;

			case SHOW_LOCATION_DISABLED:

				if (lastLocationNotificationShown != SHOW_LOCATION_DISABLED) {

					lastLocationNotificationShown = SHOW_LOCATION_DISABLED;

					Log.error("checkLocationModeSettings(): Location disabled");

					title = r.getString(R.string.location_disabled);

					// Message wording is picked by platform level: M and up, KitKat and up, or
					// older.
					if (sdkVersion >= Build.VERSION_CODES.M) {

						text = r.getString(R.string.m_location_on);

					} else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {

						text = r.getString(R.string.kk_location_on);

					} else {

						text = r.getString(R.string.location_on);
					}

					targetIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

					locationApiManagerListener.onLocationDisabled();
				}

				break;

			case SHOW_NETWORK_LOCATION_DISABLED:

				if (lastLocationNotificationShown != SHOW_NETWORK_LOCATION_DISABLED) {

					lastLocationNotificationShown = SHOW_NETWORK_LOCATION_DISABLED;

					Log.error("checkLocationModeSettings(): Network location disabled");

					title = r.getString(R.string.location_disabled);

					if (sdkVersion >= Build.VERSION_CODES.M) {

						text = r.getString(R.string.m_location_mode);

					} else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {

						text = r.getString(R.string.kk_location_mode);

					} else {

						text = r.getString(R.string.network_location_on);
					}

					targetIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				}

				break;

			case SHOW_GPS_LOCATION_DISABLED:

				if (lastLocationNotificationShown != SHOW_GPS_LOCATION_DISABLED) {

					lastLocationNotificationShown = SHOW_GPS_LOCATION_DISABLED;

					Log.error("checkLocationModeSettings(): GPS location disabled");

					title = r.getString(R.string.location_disabled);

					if (sdkVersion >= Build.VERSION_CODES.M) {

						text = r.getString(R.string.m_location_mode);

					} else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {

						text = r.getString(R.string.kk_location_mode);

					} else {

						text = r.getString(R.string.gps_location_on);
					}

					targetIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				}
		}

		// If there is a displayable notification, show it
		if (targetIntent != null) {
			NotificationMgr.createNotification(context, 1006, title, text, null, true, false, false, -1L, true, "cab_high_importance_channel", targetIntent);
		}
	}

	/**
	 * Connects the Google API client.  If the client throws an IllegalStateException, it is
	 * shut down so that a new one is created on the next connection attempt.
	 */
	private void connectGoogleApiClient() {

		Log.debug("Connecting Google API client");

		try {
			// An existing client is reused; a new one is built only when disconnectGoogleApiClient
			// has set the field to null.
			if (googleApiClient == null) {

				GoogleApiClient.Builder gb = new GoogleApiClient.Builder(context);
				gb.addApi(ActivityRecognition.API);
                gb.addConnectionCallbacks(this);
                gb.addOnConnectionFailedListener(this);
				googleApiClient = gb.build();
			}

			googleApiClient.connect();

		} catch (IllegalStateException e) {
			Log.error("connectGoogleApiClient(): ", e);
			// Disconnecting also clears googleApiClientReconnectAt, so no timed retry follows; the
			// next attempt comes from connect().
			disconnectGoogleApiClient();
		}
	}

	/**
	 * Detect hardware accelerometer
	 */
	private void detectAccelerometer() {

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		Log.debug("Sensors available (Signification Motion Type={}):", Sensor.TYPE_SIGNIFICANT_MOTION);

		for (Sensor sensor : deviceSensors) {
			Log.debug("Sensor Type: {} Name: {}", sensor.getType(), sensor.getName());

			// Any accelerometer in the list is enough; the loop also logs every sensor it sees.
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				hasAccelerometer = true;
			}
		}
	}

	/**
	 * Disable activity updates.
	 */
	private void disableActivityUpdates() {

		Log.debug("Disabling activity updates");

		// Uses the current client. Callers invoke it only while googleApiClient is non-null: from
		// onConnected and inside disconnectGoogleApiClient.
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityUpdatePendingIntent);
	}

	/**
	 * Disconnect from Google API
	 */
	private void disconnectGoogleApiClient() {

		Log.debug("Disconnecting Google API client");

		if (googleApiClient != null) {

			// Done first, while the client reference is still held.
			disableActivityUpdates();

			googleApiClientReconnectAt = 0;
            // Unregistering keeps callbacks from the discarded client from re-enabling activity
            // updates or setting a retry deadline.
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
			googleApiClient = null;

		} else {

			Log.debug("Google API client already disconnected");
		}
	}

	/**
	 * Enable automatic activity updates
	 */
	private void enableActivityUpdates() {

		Log.debug("Enabling activity updates - interval: {}", activityInterval);
		// Requests from the same PendingIntent are re-registered with this interval, after
		// onConnected removes the earlier ones.
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, activityInterval, activityUpdatePendingIntent);
	}

	@Override
	public boolean forcePingRateChange() {
		try {
			Log.debug("forcePingRateChange(): Enter");
			// Sends the base intent with no extras; returns false only if the PendingIntent was
			// cancelled.
			forcePingRateChangePendingIntent.send();
			return true;
		} catch (PendingIntent.CanceledException e) {
			Log.error("forcePingRateChange(): ", e);
		}

		return false;
	}

	/**
	 * Manually check for motion with the accelerometer (if there is one)
	 */
	private void serviceManualMotionCheck() {

		long now = SystemClock.elapsedRealtime();

		long interval;

		// Example: on the first tick, interval counts as 30 000, so a 10 s run starts and its time
		// is recorded. A tick 5 s later gives 5 000 < 30 000, so only monitorDuration runs. The
		// next run starts 30 s after the first.
		if (lastManualMotionCheckAt == 0) {
			interval = MANUAL_MOTION_CHECK_INTERVAL_MS;
		} else {
			interval = now - lastManualMotionCheckAt;
		}

		if (interval < MANUAL_MOTION_CHECK_INTERVAL_MS) {
			sensorMonitor.monitorDuration();
		} else {
			sensorMonitor.start(MANUAL_MOTION_CHECK_DURATION_MS);
			lastManualMotionCheckAt = now;
		}
	}

	/**
	 * Start tick alarm.
	 */
	private void startTickAlarm(String name, PendingIntent pi, long startDelay, long tickDelay) {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// From API 22 on, alarms are one-shot and must be set again for each tick; below that one
		// repeating alarm is set.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

			Log.debug("Setting alarm {}", name);

			// Refuses while disconnected, so a late tick after disconnect cannot restart the
			// chain.
			if (apisConnected) {
				if (!Utilities.isaHTC(context)) {
					// Delay example for the monitor tick: the first call adds 10 000 ms and later
					// calls add 5 000 ms. setWindow lets the alarm fire within 2 000 ms after that
					// time.
					am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (firstAlarm ? startDelay : tickDelay), 2000L, pi);
				} else {
					// When Utilities.isaHTC returns true, an exact alarm is used instead of a
					// window.
					am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (firstAlarm ? startDelay : tickDelay), pi);
				}
				// From here on, this and the other tick use their tick delay until a cancel sets
				// the flag again.
				firstAlarm = false;
			} else {
				Log.error("Won't set alarm {} - APIs are no longer connected", name);
			}

		} else {

			Log.debug("Creating alarm {}", name);

			// This branch checks neither apisConnected nor firstAlarm; the repeating alarm runs
			// until cancelTickAlarm removes it.
			am.setRepeating
					(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + startDelay, tickDelay, pi);
		}
	}

	///////////////// Public methods /////////////////////////////////////////////////////////////

	@Override
	public void connect() {

		// Must be set before startMonitorTickAlarm, because startTickAlarm refuses to set a
		// one-shot alarm while it is false.
		apisConnected = true;

		if (hasPlayServicesApi) {
			connectGoogleApiClient();
		}

		startMonitorTickAlarm();

		// The listener is told only after the client connect has been started and the monitor
		// alarm set.
		locationApiManagerListener.onApiConnected();
	}

	@Override
	public void disableLocationUpdates() {

		Log.debug("Disabling location updates");
        try {
			locationManager.removeUpdates(locationUpdatePendingIntent);
			// The GPS status listener was added only below Android 12, so it is removed under the
			// same condition.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				locationManager.removeGpsStatusListener(this);
			}
			Log.debug("Success disabling gps/network location updates");
        } catch (IllegalArgumentException e) {
            Log.error("disableLocationUpdates(): ", e);
        }
    }

	@Override
	public void disconnect() {

		// Cleared first, so any later startTickAlarm call on API 22+ refuses to set an alarm.
		apisConnected = false;

		cancelTickAlarm("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK", monitorTickPendingIntent);
		cancelTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent);
		disableLocationUpdates();
		if (hasPlayServicesApi) {
			disconnectGoogleApiClient();
		}
		if (hasAccelerometer) {
			// Stops any accelerometer run started by serviceManualMotionCheck.
			sensorMonitor.abort();
		}
	}

    @Override
    @SuppressLint("MissingPermission")
    /* Requires: Location permission, checked before requesting updates */
    public void enableLocationUpdates(boolean gpsOn) {

        Log.debug("Enabling location updates - gps: {}", gpsOn);
        try {
            // GPS needs the fine permission and network the coarse one; a missing permission
            // returns before existing updates are touched.
            if (gpsOn) {
                if (!isGpsLocationPermissionGranted()) {
                    Log.error("GPS location permission denied");
                    return;
                }
            }
            else if (!isNetworkLocationPermissionGranted()) {
                Log.error("Network location permission denied");
                return;
            }

			// Removes the earlier provider's request first, so only the provider chosen now keeps
			// sending to this PendingIntent.
			locationManager.removeUpdates(locationUpdatePendingIntent);

            if (gpsOn) {
				// GpsStatus is refused from Android 12 on (UnsupportedOperationException); the
				// satellite log is then left out.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
					locationManager.addGpsStatusListener(this);
				}
				// Zero minimum time and distance ask the provider for every fix it produces.
				locationManager.requestLocationUpdates
                    (LocationManager.GPS_PROVIDER, 0, 0, locationUpdatePendingIntent);

                Log.debug("Success enabling gps location updates");
            } else {

                locationManager.requestLocationUpdates
                    (LocationManager.NETWORK_PROVIDER, 0, 0, locationUpdatePendingIntent);

                Log.debug("Success enabling network location updates");
            }
        } catch (IllegalArgumentException e) {
            Log.error("enableLocationUpdates(): ", e);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    /* Requires: Location permission, checked before each provider is queried */
	public Location getLastKnownLocation(long maxAge) {
		Location location;

		Log.debug("Get last known location");

		try {
			// First, try GPS

			if (isGpsLocationPermissionGranted()) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					// Age is wall-clock now minus the fix time, in ms, compared with maxAge in the
					// same unit.
					long age = System.currentTimeMillis() - location.getTime();
					if (age <= maxAge) {
						Log.debug("GPS last known loc age {} <= {} - ok", age, maxAge);
						return location;
					} else {
						Log.debug("GPS last known loc age {} > {} - too old", age, maxAge);
					}
				} else {
					Log.debug("No GPS last known loc exists");
				}
			} else {
				Log.error("GPS location permission denied");
			}

			// Now, try network

			if (isNetworkLocationPermissionGranted()) {
				// Example: maxAge 60 000, a GPS fix 90 s old is skipped, and a network fix 20 s
				// old is returned. If neither fits, or both permissions are missing, the method
				// returns null.
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					long age = System.currentTimeMillis() - location.getTime();
					if (age <= maxAge) {
						Log.debug("Network last known loc age {} <= {} - ok", age, maxAge);
						return location;
					} else {
						Log.debug("Network last known loc age {} > {} - too old", age, maxAge);
					}
				} else {
					Log.debug("No network last known loc exists");
				}
			} else {
				Log.error("Network location permission denied");
			}
		} catch (IllegalArgumentException e) {
			Log.error("getLastKnownLocation(): ", e);
		}

		return null;
	}

	@Override
	public String getLocationModeSettings() {

        String nset;
        String gset;

        // T = enabled, F = disabled, D = permission denied
        if (isNetworkLocationPermissionGranted()) {

            if (isNetworkLocationEnabled()) {
                nset = "T";
            } else {
                nset = "F";
            }

        } else {
            nset = "D";
        }

        if (isGpsLocationPermissionGranted()) {

            if (isGpsLocationEnabled()) {
                gset = "T";
            } else {
                gset = "F";
            }

        } else {
            gset = "D";
        }

        // Example: network permission granted and provider on, fine permission missing: "N:T/G:D".
        return String.format(Locale.US, "N:%s/G:%s",  nset, gset);
    }

	@Override
	public boolean hasMotionDetectCapability() {
		// Either the accelerometer or Play services activity recognition counts.
		return hasAccelerometer || hasPlayServicesApi;
	}

	@Override
	public boolean isGpsLocationEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public boolean isGpsLocationPermissionGranted() {
		// The fine permission gates GPS in every check in this class.
		return PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Override
	public boolean isNetworkLocationEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public boolean isNetworkLocationPermissionGranted() {
		// The coarse permission gates the network provider.
		return PermissionManager.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		Log.debug("Google API client connected: {}", Utilities.bundle2string(connectionHint));

		// Cancels any pending timed retry from an earlier failure.
		googleApiClientReconnectAt = 0;

		// Removes before requesting, so a reconnect never leaves two registrations for the same
		// PendingIntent.
		disableActivityUpdates();
		enableActivityUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.error("Google API client connection failed: {}", result.getErrorMessage());
		// Example: a failure at elapsed 100 000 ms sets the deadline to 160 000. The first 5 s
		// monitor tick at or after it reconnects.
		googleApiClientReconnectAt = SystemClock.elapsedRealtime() +
				GOOGLE_API_CLIENT_RECONNECT_DELAY_MS;
	}

	@Override
	public void onConnectionSuspended(int cause) {

		String reason;

		// The cause code is only mapped to a log label; no reconnect is scheduled here.
		switch (cause) {

			case 2: reason = "Network lost";

				break;

			case 1: reason = "Service disconnected";

				break;

			default: reason = "Unknown";
		}

		Log.error("Google API client connection suspended: {} {}", cause, reason);
	}

	@SuppressLint("MissingPermission")
	/* Requires: Location permission */
	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.debug("GPS_EVENT_FIRST_FIX");
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				Log.debug("GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.debug("GPS_EVENT_STOPPED");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

				// The satellite query needs the fine permission, so without it only a note is
				// logged.
				if (isGpsLocationPermissionGranted()) {
					int satCount = 0;
					int satUsedCount = 0;

					// Counts every satellite reported and, separately, those used in the current
					// fix.
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					for (GpsSatellite sat : gpsStatus.getSatellites()) {
						satCount++;
						if (sat.usedInFix()) {
							satUsedCount++;
						}
					}
					Log.debug("Sats total: {} Sats used:{}", satCount, satUsedCount);
				} else {
					Log.debug("Cannot determine sats info - no GPS permission");
				}
				break;
			default:
				Log.debug("Unknown GPS event: {}", event);
				break;
		}
	}

	@Override
	public void onMotion(int confidence) {

		// Send a fake activity update to the activity intent service

		Intent intent = new Intent("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
		intent.putExtra("com.sollaren.customappbuilder.location.ACTIVITY_METHOD", 2);
		DetectedActivity detectedActivity = new DetectedActivity(0, confidence);
		// A one-activity result, with the motion confidence and current wall-clock and elapsed
		// times.
		intent.putExtra(EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(detectedActivity, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
		try {
			// The intent is merged into the mutable activity PendingIntent as a fill-in, so these
			// extras reach the service under its ACTIVITY_UPDATE action.
			activityUpdatePendingIntent.send(context, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Log.error("onMotion(): ", e);
		}
	}

	@Override
	public void pause() {

		// Besides the alarms, this also stops location updates, the Google API client and any
		// accelerometer run.
		disconnect();   // Stops all alarms and timers

		// Set again right after disconnect cleared it, so startTickAlarm will accept the schedule
		// alarm.
		apisConnected = true;

		// firstAlarm was reset by the cancels in disconnect, so the first schedule tick comes 30 s
		// out.
		startScheduleTickAlarm();
	}

	@Override
	public void processMonitorTick() {

		// Process "postponed" tasks started by the monitor tick alarm

		if (hasPlayServicesApi) {
			// Retries only when onConnectionFailed set a deadline that has passed.
			checkGoogleApiClientReconnect();
		}
		// Runs on every tick, so settings changes are seen within one tick interval.
		checkLocationModeSettings();
		if (hasAccelerometer) {
			// Needs sensorMonitor, which exists only with an accelerometer.
			serviceManualMotionCheck();
		}
	}

	@Override
	public void resume() {

		// connect() below sets it back to true before the monitor alarm is started.
		apisConnected = false;

		// Stops the paused-state tick before the monitor tick starts, so the two never run
		// together.
		cancelTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent);

		connect();
	}

	@Override
	public void startMonitorTickAlarm() {
		// Each call sets only the next alarm on API 22+; further ticks need further calls.
		startTickAlarm("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK", monitorTickPendingIntent, MONITOR_TICK_DELAY_MS, MONITOR_TICK_INTERVAL_MS);
	}

	@Override
	public void startScheduleTickAlarm() {
		// Same re-arming rule as the monitor tick, using the 30 s delays.
		startTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent, SCHEDULE_TICK_DELAY_MS, SCHEDULE_TICK_INTERVAL_MS);
	}
}
