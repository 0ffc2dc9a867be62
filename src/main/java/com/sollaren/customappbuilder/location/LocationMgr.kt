package com.sollaren.customappbuilder.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sollaren.customappbuilder.models.Position
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility
import com.sollaren.customappbuilder.utilities.Utilities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Single shared instance. Enable and disable lock on this object, and the tracking-status receiver
 * writes fastTrackingActive under that same lock.
 */
object LocationMgr {
    private val Log: Logger = LoggerFactory.getLogger(LocationMgr::class.java)

    /**
     * Normal updates are requested every 50 000 ms (50 s).
     */
    const val LOCATION_UPDATE_RATE_MS = 50000L
    /**
     * At 70 000 ms (70 s), a fix from one 50 s update period ago still counts as fresh, with 20 s
     * to spare.
     */
    const val DEFAULT_MAX_LOCATION_AGE_MS = 70000L

    private var trackingStatusBroadcastReceiver: BroadcastReceiver? = null
    private var enabledByExternalCaller = false
    private var fastTrackingActive = false
    @get:JvmName("isLocationUpdatesEnabled")
    var locationUpdatesEnabled = false
        private set

    private var locationManager: LocationManager? = null

    /**
     * Fixes are only logged here. Callers read positions through getLastKnownLocation.
     */
    val locationListenerGps: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.debug("onLocationChanged(): {}", SanitizedLocationUtility.toString(location))
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    val locationListenerNetwork: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.debug("onLocationChanged(): {}", SanitizedLocationUtility.toString(location))
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Registers a broadcast receiver to listen for tracking status changes.
     */
    private fun registerTrackingStatusBroadcastReceiver(context: Context) {
        // Assume fast tracking off
        fastTrackingActive = false

        // Clear old one
        trackingStatusBroadcastReceiver?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }

        // Create status receiver
        trackingStatusBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or a different action is ignored.
                if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.TRACKING_STATUS", null)) {
                    synchronized(this@LocationMgr) {
                    // Get tracking active value
                    fastTrackingActive = intent?.getBooleanExtra("com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE", false) == true

                    // Turning fast tracking on stops normal updates but keeps
                    // enabledByExternalCaller. That way normal updates can resume when fast
                    // tracking ends.
                    if (fastTrackingActive) {
                        // Shutdown normal location updates
                        disableLocationUpdates(false)
                    } else {
                        // Enable normal location updates if externally enabled
                        if (enabledByExternalCaller) {
                            // Passes false so this automatic resume does not itself count as an
                            // external enable.
                            enableLocationUpdates(context!!, false)
                        }
                    }
                    }
                }
            }
        }

        // Register with local broadcast manager
        trackingStatusBroadcastReceiver?.let {
            // A local broadcast, so only senders in this process reach this receiver.
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(it, IntentFilter("com.sollaren.customappbuilder.broadcast.TRACKING_STATUS"))
        }
    }

    /**
     * Disable location updates.
     *
     * @param externallyDisabled True if disable was initiated by an external caller
     */
    fun disableLocationUpdates(externallyDisabled: Boolean) {
        // Shares the lock with enableLocationUpdates, so the receiver and external callers cannot
        // interleave flag changes and listener removal.
        synchronized(this@LocationMgr) {
            Log.debug("disableLocationUpdates(): Enter")

            // Does nothing before init has stored a LocationManager.
            if (locationManager == null) {
                Log.error("disableLocationUpdates(): Must call initialize first")
                return
            }

            // Indicate app disabled location updates
            if (externallyDisabled) {
                // Only an external disable clears the flag. An internal disable for fast tracking
                // leaves it set so updates can come back later.
                enabledByExternalCaller = false
            }

            // A repeat disable only logs. Init always calls this, so the first init logs "Not
            // enabled".
            if (locationUpdatesEnabled) {
                // Set updates disabled
                locationUpdatesEnabled = false

                // Remove updates
                locationManager!!.removeUpdates(locationListenerGps)
                locationManager!!.removeUpdates(locationListenerNetwork)
            } else {
                Log.error("disableLocationUpdates(): Not enabled")
            }
        }
    }

    /**
     * Enable location updates.
     *
     * @param externallyEnabled True if enable was initiated by an external caller
     */
    fun enableLocationUpdates(context: Context, externallyEnabled: Boolean) {
        synchronized(this@LocationMgr) {
            Log.debug("enableLocationUpdates(): Enter")

            if (locationManager == null) {
                Log.error("enableLocationUpdates(): Must call initialize first")
                return
            }

            // Indicate app enabled location updates
            if (externallyEnabled) {
                // Recorded before the fast-tracking check. An external enable made while fast
                // tracking is active is remembered and applied when the receiver sees fast
                // tracking end.
                enabledByExternalCaller = true
            }

            // Check fast tracking active
            if (fastTrackingActive) {
                // Normal updates never run alongside fast tracking.
                Log.error("enableLocationUpdates(): Fast tracking is active")
                return
            }

            if (!locationUpdatesEnabled) {
                // Check if location providers enabled
                val gpsProviderEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val networkProviderEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                // Returns without setting locationUpdatesEnabled, so a later call can try again
                // once a provider is on.
                if (!gpsProviderEnabled && !networkProviderEnabled) {
                    Log.error("enableLocationUpdates(): All location providers disabled")
                    return
                }

                // Check if any location provider permission allowed
                val fineLocPermAllowed = PermissionManager.checkPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                )
                val coarseLocPermAllowed = PermissionManager.checkPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION
                )
                // Neither permission granted: return with the enabled flag still false.
                if (!fineLocPermAllowed && !coarseLocPermAllowed) {
                    Log.error("enableLocationUpdates(): All location provider permissions denied")
                    return
                }
                if (!(gpsProviderEnabled && fineLocPermAllowed) && !(networkProviderEnabled && coarseLocPermAllowed)) {
                    Log.error("enableLocationUpdates(): No enabled provider has its permission allowed")
                    return
                }

                // Set locations updates enabled
                locationUpdatesEnabled = true

                // Request GPS location updates from location manager
                if (gpsProviderEnabled && fineLocPermAllowed) {
                    // GPS needs the fine permission. A minimum distance of 0 means updates come on
                    // the 50 s timer whether or not the device moves.
                    locationManager!!.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_RATE_MS,
                        0F,
                        locationListenerGps
                    )
                } else {
                    if (!gpsProviderEnabled) {
                        Log.error("enableLocationUpdates(): GPS location provider disabled")
                    }
                    if (!fineLocPermAllowed) {
                        Log.error("enableLocationUpdates(): GPS location provider permissions denied")
                    }
                }

                // Request network location updates from location manager
                if (networkProviderEnabled && coarseLocPermAllowed) {
                    // The network provider is requested with the coarse permission. Each provider
                    // is requested independently of the other.
                    locationManager!!.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_RATE_MS,
                        0F,
                        locationListenerNetwork
                    )
                } else {
                    if (!networkProviderEnabled) {
                        Log.error("enableLocationUpdates(): Network location provider disabled")
                    }
                    if (!coarseLocPermAllowed) {
                        Log.error("enableLocationUpdates(): Network location provider permissions denied")
                    }
                }
            } else {
                Log.error("enableLocationUpdates(): Already enabled")
            }
        }
    }

    /**
     * Get the last known location of the device.
     *
     * @param maxAgeMs Max age of location to be valid
     * @return Current location, or null if it could not be found
     */
    @JvmOverloads
    fun getLastKnownLocation(context: Context, maxAgeMs: Long = DEFAULT_MAX_LOCATION_AGE_MS): Location? {
        // Not synchronized. GPS is tried first and network is the fallback. A fix is used only if
        // it is no older than maxAgeMs and not at 0,0.
        Log.debug("getLastKnownLocation(): Enter")

        if (locationManager == null) {
            Log.error("getLastKnownLocation(): Must call initialize first")
            return null
        }

        try {
            // Get GPS last known location
            val fineLocationPermissionValue = PermissionManager.checkPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            )
            if (fineLocationPermissionValue) {
                val gpsLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (gpsLocation != null) {
                    // Check if within max age requirement
                    val locAge = System.currentTimeMillis() - gpsLocation.time
                    if (locAge > maxAgeMs) {
                        Log.debug(
                            "getLastKnownLocation(): GPS last known loc age {} > {} - too old", locAge,
                            maxAgeMs
                        )
                    } else {
                        Log.debug("getLastKnownLocation(): GPS last known loc age {} <= {} - ok", locAge, maxAgeMs)

                        // Check if location is zero
                        if (!Utilities.isZeroLatLon(gpsLocation.latitude, gpsLocation.longitude)) {
                            // The unsanitized location is logged only when isCabInternal is true.
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("getLastKnownLocation(): GPS location used: {}", gpsLocation)
                            }

                            return gpsLocation
                        }
                        Log.debug("getLastKnownLocation(): GPS last known loc has zeros")
                    }
                } else {
                    Log.debug("getLastKnownLocation(): No GPS last known loc exists")
                }
            } else {
                Log.error("getLastKnownLocation(): GPS location permission denied")
            }

            // Get network last known location
            val coarseLocationPermissionValue = PermissionManager.checkPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            )
            if (coarseLocationPermissionValue) {
                val networkLocation = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (networkLocation != null) {
                    // Check if within max age requirement
                    val locAge = System.currentTimeMillis() - networkLocation.time
                    if (locAge > maxAgeMs) {
                        Log.debug(
                            "getLastKnownLocation(): Network last known loc age {} > {} - too old", locAge,
                            maxAgeMs
                        )
                    } else {
                        Log.debug(
                            "getLastKnownLocation(): Network last known loc age {} <= {} - ok", locAge,
                            maxAgeMs
                        )

                        // Check if location is zero
                        if (!Utilities.isZeroLatLon(networkLocation.latitude, networkLocation.longitude)) {
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("getLastKnownLocation(): Network location used: {}", networkLocation)
                            }

                            return networkLocation
                        }
                        Log.debug("getLastKnownLocation(): Network last known loc has zeros")
                    }
                } else {
                    Log.debug("getLastKnownLocation(): No network last known loc exists")
                }
            } else {
                Log.error("getLastKnownLocation(): Network location permission denied")
            }
        } catch (ex: Exception) {
            Log.error("getLastKnownLocation(): Error getting last known location: {}", ex)
        }

        // Reached when neither provider gives a fresh, non-zero fix.
        return null
    }

    /**
     * Get the last known model location of the device.
     *
     * @param maxAgeMs Max age of location to be valid
     * @return Current model location, or null if it could not be found
     */
    @JvmOverloads
    fun getLastKnownModelLocation(
        context: Context, maxAgeMs: Long = DEFAULT_MAX_LOCATION_AGE_MS
    ): com.sollaren.customappbuilder.models.Location? {
        // Get last known location
        val location = getLastKnownLocation(context, maxAgeMs)

        // Check success
        if (location != null) {
            // Create new model location
            val modelLocation = com.sollaren.customappbuilder.models.Location()
            // Only latitude and longitude are copied. Time, accuracy and other Location fields are
            // dropped.
            modelLocation.latitude = location.latitude
            modelLocation.longitude = location.longitude

            return modelLocation
        }

        return null
    }

    /**
     * Get the last known model position of the device.
     *
     * @param maxAgeMs Max age of location to be valid
     * @return Current model position, or null if it could not be found
     */
    @JvmOverloads
    fun getLastKnownModelPosition(context: Context, maxAgeMs: Long = DEFAULT_MAX_LOCATION_AGE_MS): Position? {
        // Get last known location
        val location = getLastKnownLocation(context, maxAgeMs)

        // Check success
        return if (location != null) {
            // Create new model position
            Position.fromLocation(location)
        } else {
            null
        }
    }

    /**
     * Initializes location updates.
     *
     * @param locationManager Location manager to use
     */
    fun init(context: Context, locationManager: LocationManager) {
        Log.debug("initialize(): Enter")

        // Must be stored before disableLocationUpdates runs, since that call returns early while
        // locationManager is null.
        LocationMgr.locationManager = locationManager

        // Disable any active updates
        disableLocationUpdates(true)

        // Register broadcast receiver for tracking status
        registerTrackingStatusBroadcastReceiver(context)
    }
}
