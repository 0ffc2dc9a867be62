/*
 * Runs a full-screen NFC scanner. While the activity is resumed, NfcManager enables tag reading,
 * and tags arrive through onNewIntent. When a scan yields results, the screen shows a success
 * toast, beeps and vibrates, then after two seconds finishes with RESULT_OK and the scans as JSON
 * under NFC_SCANS. When a scan yields nothing or the intent is not an NFC intent, the screen shows
 * an error toast and sound and keeps waiting. A main-thread Handler runs a two-minute inactivity
 * timer, which closes the screen with RESULT_CANCELED, as the close menu item also does.
 */
package com.sollaren.customappbuilder.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.NfcScan
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.NfcManager
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.slf4j.LoggerFactory

class NfcActivity : BaseFragmentActivity(),
    BottomNavigationView.OnNavigationItemSelectedListener,
    ISaveWork
{
    private val nfcManager by lazy { NfcManager() }
    private lateinit var successSound: MediaPlayer
    private lateinit var errorSound: MediaPlayer
    private lateinit var vibrator: Vibrator
    private lateinit var handler: Handler

    // Catch the timeout and close the scanner screen
    private val inactivityTimeoutCallback = Runnable {
        // A successful scan's delayed close may already be finishing the activity. This guard
        // stops a second setResult and finish.
        if (!isFinishing) {
            Log.debug("inactivityTimeoutCallback(): Closing scanner screen due to inactivity")
            closeScreen()
        }
    }

    @Suppress("SameParameterValue")
    companion object {
        const val NFC_SCANS = "nfc_scans"
        private const val ERROR_VIBRATION_DURATION = 500L
        /**
         * The value is in milliseconds: 120000 ms is two minutes.
         */
        private const val INACTIVITY_TIMEOUT = 120000L // set 120sec/2min
        /**
         * This code is only matched in showErrorToast. Any other value shows the unknown-error
         * message.
         */
        private const val INVALID_SCAN = 2
        private const val SCAN_TOAST_DURATION = 2000L
        private const val SUCCESS_VIBRATION_DURATION = 100L
        private val Log = LoggerFactory.getLogger(NfcActivity::class.java)
    }

    // Stops the timer first so it cannot fire after finish. An empty list, the default, gives
    // RESULT_CANCELED. A non-empty list is serialized with Gson as one JSON array.
    private fun closeScreen(scans: List<NfcScan> = listOf()) {
        stopInactivityTimer()

        if (scans.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra(NFC_SCANS, BaseModel.getGson().toJson(scans))
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }

        finish()
    }

    private fun handleScanError() {
        showErrorToast(INVALID_SCAN)
        playErrorAndVibrate()
        // Gives the user a fresh two minutes after each failed read. Callers stop the timer first,
        // so only one timeout is ever pending.
        startInactivityTimer()
    }

    private fun initBeepAndVibrate() {
        successSound = MediaPlayer.create(this, R.raw.success_beep)
        errorSound = MediaPlayer.create(this, R.raw.error_beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
    }

    private fun playErrorAndVibrate() {
        vibrate(ERROR_VIBRATION_DURATION)
        errorSound.start()
    }

    private fun playSuccessAndVibrate() {
        vibrate(SUCCESS_VIBRATION_DURATION)
        successSound.start()
    }

    private fun processNfcScanResults(intent: Intent) {

        if (BuildConfigUtils.isCabInternal())
            Log.debug("processScanResult(): scan={}", intent)

        // Stops the timer so it cannot close the screen while the scan result is handled. The
        // error path starts it again.
        stopInactivityTimer()
        val scans = nfcManager.processNfcResult(intent)

        if (scans.isEmpty()) {
            handleScanError()
        } else {
            // Every scan is returned to the caller, but the toast shows only the first payload.
            showSuccessToast(scans[0].payload)
            playSuccessAndVibrate()
            // The delay equals SCAN_TOAST_DURATION, so the success toast stays visible before the
            // screen closes.
            closeScreenWithDelay(scans)
        }
    }

    @SuppressLint("InflateParams")
    private fun showCustomToast(
        message: String,
        isError: Boolean = false
    ) {
        val toast = Toast(this)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)

        // The view is inflated with no parent because it becomes the toast's own view, which is
        // why the InflateParams warning is suppressed.
        val toastView = layoutInflater.inflate(R.layout.dialog_scan_status, null)
        toast.view = toastView

        val successIcon = toastView.findViewById<ImageView>(R.id.dialog_scan_success_icon)
        val errorIcon = toastView.findViewById<ImageView>(R.id.dialog_scan_error_icon)
        val messageView = toastView.findViewById<TextView>(R.id.dialog_scan_message)

        if (isError) {
            successIcon.visibility = View.GONE
            errorIcon.visibility = View.VISIBLE
        } else {
            successIcon.visibility = View.VISIBLE
            errorIcon.visibility = View.GONE
        }

        messageView.text = message

        toast.show()
    }

    private fun showErrorToast(errorType: Int) {
        val message = when (errorType) {
            INVALID_SCAN -> getString(R.string.nfc_unable_to_read_error)
            else  -> getString(R.string.unknown_error)
        }
        showCustomToast(message, isError = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_nfc)

        // Keeps the display on while the user holds a tag to the device.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Uses the main looper, so the timeout and the delayed close run on the UI thread.
        handler = Handler(Looper.getMainLooper())

        findViewById<BottomNavigationView>(R.id.activityNfcBottomNavBar)
            .setOnNavigationItemSelectedListener(this)

        initBeepAndVibrate()
        // The inactivity countdown starts when the screen is created, before any scan.
        startInactivityTimer()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.activityNfcCloseMenuItem -> {
                closeScreen()
                true
            }
            else -> false
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (NfcManager.isNfcIntent(intent))
            // The !! assumes isNfcIntent returns true only for a non-null intent.
            processNfcScanResults(intent!!)
        else {
            // Removes the pending timeout before handleScanError posts a new one, so two callbacks
            // are never queued.
            stopInactivityTimer()
            handleScanError()
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with enableNfcScanner in onResume, so reading is active only while the screen is
        // in the foreground.
        disableNfcScanner(this)
    }

    override fun onResume() {
        super.onResume()
        enableNfcScanner(this)
    }

    override fun onDestroy() {
        // Both players were created in onCreate, so releasing them here frees their native
        // resources when the activity ends.
        successSound.release()
        errorSound.release()
        super.onDestroy()
    }

    private fun closeScreenWithDelay(scans: List<NfcScan>) {
        handler.postDelayed({
            // If the user closes the screen during the two-second wait, the activity is already
            // finishing and this call is skipped.
            if (!isFinishing)
                closeScreen(scans)
        }, SCAN_TOAST_DURATION)
    }

    private fun disableNfcScanner(activity: Activity) {
        nfcManager.disableNfc(activity)
    }

    private fun enableNfcScanner(activity: Activity) {
        nfcManager.enableNfc(activity)
    }

    private fun showSuccessToast(result: String) {
        val message = getString(R.string.scan_success_message, result)
        showCustomToast(message)
    }

    private fun startInactivityTimer() {
        handler.postDelayed(inactivityTimeoutCallback, INACTIVITY_TIMEOUT)
    }

    private fun stopInactivityTimer() {
        handler.removeCallbacks(inactivityTimeoutCallback)
    }

    private fun vibrate(duration: Long) {
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // The screen has no work to save for ISaveWork.
    override fun canSaveWork() = false
}
