package com.sollaren.customappbuilder.utilities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.UtcTimeResponse
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.ui.view.AlertDialogWrapper
import com.att.workforcemanager.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This class allows checking whether the device time is set correctly or not, and provides an
 * interface workflows to be alerted if the device time is not correct.
 */
object DeviceTimeManager
{
    const val TAG: String = "com.sollaren.customappbuilder.DeviceTimeManager"

    @JvmStatic
    private val Log: Logger = LoggerFactory.getLogger(DeviceTimeManager::class.java)

    // The amount of time to keep in between each check. If the fastDeviceTimeCheck hidden setting
    // is set (not -1), then it's once per minute.
    private const val TEST_TIME_CHECK_INTERVAL_MS: Long = 1 * 60 * 1000  // 1 min
    private const val TIME_CHECK_INTERVAL_MS: Long = 60 * 60 * 1000      // 1 hr

    // The amount above and below the server time the device time can be before generating an alert
    private const val DEVICE_TIME_ERROR_TOLERANCE_MS: Long = 1 * 60 * 1000      // 1 mins

    const val DIALOG_ID: Int = 600

    /**
     * Interface used for notifying workflow when the time check is complete
     */
    interface Listener
    {
        fun onTimeCheckFinished(failed: Boolean)
    }

    private lateinit var dataAccess: IDataAccess

    private lateinit var cabApiClient: ICabApiClient

    internal lateinit var alertDialogWrapper: AlertDialogWrapper

    /**
     * Initialize time manager. Before using DeviceTimeManager, it must first be initialized.
     * @param dataAccess Used for updating last device time check shared preference
     * @param cabApiClient Server requests
     * @param alertDialogWrapper Used for displaying a bad device time dialog
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun init(
        dataAccess: IDataAccess,
        cabApiClient: ICabApiClient,
        alertDialogWrapper: AlertDialogWrapper)
    {
        this.dataAccess = dataAccess
        this.cabApiClient = cabApiClient
        this.alertDialogWrapper = alertDialogWrapper
    }

    /**
     * If more than one check interval has occurred, check the device time by hitting a server endpoint.
     * If the time is NOT OK, an alert dialog will appear. Otherwise, the listener is notified.
     *
     * @param activity Activity for displaying a dialog
     * @param fragment Fragment for displaying a dialog, should be set to null if there is no fragment
     * @param listener Optional.  If null, then ignores whether check fails or is completed.
     * @return true if a check will be run, i.e. check is allowed.
     */
    fun checkDeviceTime(
        activity: FragmentActivity?,
        fragment: Fragment?,
        listener: Listener?): Boolean
    {
        // Returns false without calling the listener, so callers must not wait on it in this case.
        if (!::dataAccess.isInitialized)
        {
            Log.error("checkDeviceTime(): Not initialized yet")
            return false
        }

        // Determine if a time check is allowed
        val lastCheckMs = dataAccess.getLastDeviceTimeCheckAtMs()
        var currentMs = System.currentTimeMillis()
        var diffMs = currentMs - lastCheckMs
        // Only -1 selects the hourly interval; any other fastDeviceTimeCheck value selects one
        // minute.
        val interval: Long = if (TestManager.fastDeviceTimeCheck == -1) TIME_CHECK_INTERVAL_MS
            else TEST_TIME_CHECK_INTERVAL_MS
        // Math.abs lets a saved time in the future, for example after the clock was set back,
        // still allow a check once the gap is large enough. With the 1 hr interval (3,600,000 ms),
        // a last check at 10:00 and a current time of 09:00 give diffMs = -3,600,000, so the check
        // is allowed.
        val checkAllowed = Math.abs(diffMs) >= interval
        Log.debug("checkDeviceTime(): lastCheckMs={}, currentMs={}, diffMs={}, checkAllowed={}",
            lastCheckMs, currentMs, diffMs, checkAllowed)
        // The check time is saved before the request is sent, so a failed request or a bad result
        // still waits a full interval before the next check.
        if (checkAllowed)
        {
            // Save last check time so that the next check waits until an interval is met
            dataAccess.saveLastDeviceTimeCheckAtMs(currentMs)

            // Check current time and show alert popup if the device time is NOT OK. Else notify listener
            cabApiClient.getUtcTime(TAG, object : RequestListener
            {
                override fun onRequestProgress(progress: String) {}

                override fun onRequestSuccess(o: Any?)
                {
                    if (o is UtcTimeResponse)
                    {
                        val serverTime = o.utcDateAndTime
                        val serverMs = serverTime.millis
                        // Re-read after the response arrives so that request latency is not
                        // counted as clock error.
                        currentMs = System.currentTimeMillis()
                        diffMs = serverMs - currentMs
                        // The tolerance applies in both directions. Server 12:00:00 and device
                        // 12:01:30 give diffMs = -90,000, which is over 60,000, so the time is
                        // bad.
                        val badDeviceTime = Math.abs(diffMs) > DEVICE_TIME_ERROR_TOLERANCE_MS
                        Log.debug("checkDeviceTime(): serverMs={}, currentMs={}, diffMs={}, badDeviceTime={}",
                                serverMs, currentMs, diffMs, badDeviceTime)
                        if (badDeviceTime)
                        {
                            // In this branch the listener is never notified; only the dialog is
                            // shown.
                            val result = alertDialogWrapper.showDialog(DIALOG_ID, TAG,
                                    R.string.bad_device_time, activity, fragment)
                            Log.debug("checkDeviceTime(): Dialog show result: {}", result.name)
                        }
                        else
                        {
                            listener?.onTimeCheckFinished(false)
                        }
                    }
                    else
                    {
                        Log.error("checkDeviceTime(): Did not get proper time check response")
                        listener?.onTimeCheckFinished(true)
                    }
                }

                override fun onRequestError(apiError: TransportError)
                {
                    // A transport error is reported to the listener as failed, the same as an
                    // unexpected response type.
                    listener?.onTimeCheckFinished(true)
                }
            })
        }
        return checkAllowed
    }
}
