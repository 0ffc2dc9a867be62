package com.sollaren.customappbuilder.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.models.FormField
import com.sollaren.customappbuilder.models.ScanParameters
import com.sollaren.customappbuilder.models.ValidationTypes
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.sollaren.customappbuilder.utilities.PermissionManagerListener
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Activity for scanning and capturing scan form fields.
 */
class ScannerActivity : BaseFragmentActivity(), ISaveWork, BarcodeCallback, InputDialogInterface {

    companion object {

        private val Log: Logger = LoggerFactory.getLogger(ScannerActivity::class.java)

        /**
         * The serialized FormField; it is required unless DEFAULT_SINGLE_GENERIC_SCAN is present.
         */
        const val SCANNER_FORM_FIELD = "scanner_form_field"

        /**
         * Entries already on the field; they count toward the limit and the status label.
         */
        const val INITIAL_SCAN_COUNT = "initial_scan_count"

        /**
         * Only the presence of this extra is checked; its value is ignored.
         */
        const val DEFAULT_SINGLE_GENERIC_SCAN = "default_single_generic_scan"

        /**
         * Used both as the saved-state key and as the result extra.
         */
        const val SCAN_DATA = "scan_data"

        private const val SUCCESS_VIBRATION_DURATION = 100L

        private const val ERROR_VIBRATION_DURATION = 500L

        /**
         * 120000 ms = 2 minutes without a scan closes the screen.
         */
        private const val INACTIVITY_TIMEOUT = 120000L

        /**
         * 2000 ms, shared by the delayed close and the delayed resume.
         */
        private const val SCAN_TOAST_DURATION = 2000L

        private const val DIALOG_ID_MANUAL_ENTRY = 1

        private const val SCAN_LIMIT_REACHED = 1

        private const val INVALID_SCAN = 2
    }

    /**
     * Sound to play on successful scan.
     */
    private lateinit var successSound: MediaPlayer

    /**
     * Sound to play on scan failure.
     */
    private lateinit var errorSound: MediaPlayer

    /**
     * Vibrator service.
     */
    private lateinit var vibrator: Vibrator

    /**
     * The permission manager.
     */
    private lateinit var permissionManager: PermissionManager

    /**
     * Form field of type Scan
     */
    private lateinit var scannerFormField: FormField

    /**
     * Activity handler for delayed actions.
     */
    private lateinit var handler: Handler


    /**
     * Scans recorded before this screen opened, 0 if not supplied.
     */
    private var initialScanCount = 0

    /**
     * List of successful scans
     */
    private lateinit var scanData: MutableList<String>

    /**
     * Activity lifecycle method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // create window
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature must run before setContentView; calling it afterwards throws.
        setContentView(R.layout.activity_scanner)
        // The screen stays on while aiming; the 2-minute inactivity timeout closes it instead.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // initialize handler
        handler = android.os.Handler()

        // restore scan data in case activity is recycled due to orientation change or memory constraints
        scanData = savedInstanceState?.let { it.getStringArrayList(SCAN_DATA) as MutableList<String> } ?: mutableListOf()

        // identify if this is a "default single generic scan" that is not part of a form and therefore does not have the form field related data in the intent
        if (intent.hasExtra(DEFAULT_SINGLE_GENERIC_SCAN)) {
            // Both branches must assign scannerFormField before setupScreenButtons below reads its
            // scan parameters, or the lateinit read throws.
            initialScanCount = 0
            updateStatusLabel()

            // An entry limit of 1 sends every result down the single-entry branch, so this screen
            // closes after the first valid scan. Manual entry off hides its button.
            scannerFormField = FormField().apply {
                entryLimit = 1
                scanParameters = ScanParameters().apply {
                    validationType = ValidationTypes.None
                    allowManualEntry = false
                }
            }
        } else {
            // extract the initial scan count from the intent if this is not a "default single generic scan"
            initialScanCount = intent.getIntExtra(INITIAL_SCAN_COUNT, 0)
            updateStatusLabel()

            // extract the scanner form field from the intent if this is not a "default single generic scan"
            scannerFormField = intent.getSerializableExtra(SCANNER_FORM_FIELD) as FormField
        }

        // initialize screen components
        setupScreenButtons()
        updateStatusLabel()
        initScanner(intent)
        // Sounds and the vibrator must exist before any result arrives; results can only come
        // after the permission request below.
        initBeepAndVibrate()

        // request the permissions required to launch the scanner
        permissionManager = PermissionManager(this)
        // Scanning and the inactivity timer only start in onSuccess, so a denied camera never
        // starts the scanner and the screen closes.
        requestPermissions()
    }

    /**
     * Activity lifecycle method.
     */
    override fun onResume() {
        super.onResume()

        // forward the resume to the scanner view
        val scannerView = findViewById<DecoratedBarcodeView>(ViewIds.scannerView)
        scannerView.resume()
    }

    /**
     * Activity lifecycle method.
     */
    override fun onPause() {
        super.onPause()

        // forward the pause to the scanner view
        val scannerView = findViewById<DecoratedBarcodeView>(ViewIds.scannerView)
        scannerView.pause()
    }

    /**
     * Activity lifecycle method.
     */
    override fun onDestroy() {
        // drop pending delayed actions and free the sound players
        handler.removeCallbacksAndMessages(null)
        successSound.release()
        errorSound.release()

        super.onDestroy()
    }

    /**
     * Forward key events to the embedded scanner view first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val scannerView = findViewById<DecoratedBarcodeView>(ViewIds.scannerView)
        // The scanner view gets the first chance at a key; only keys it does not handle reach the
        // default handling.
        return scannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    /**
     * Forward the permission results to the permission manager.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Save instance state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // scanData is an ArrayList here, since mutableListOf() and getStringArrayList both produce
        // one, so the cast below holds.
        super.onSaveInstanceState(outState)

        // save the scan data in case activity is recycled due to orientation change or memory constraints
        outState.putStringArrayList(SCAN_DATA, scanData as ArrayList<String>)
    }

    override fun canSaveWork(): Boolean = false

    /**
     * Initialize the barcode reader.
     */
    private fun initScanner(intent: Intent) {

        // set the scanner state listener
        findViewById<DecoratedBarcodeView>(ViewIds.scannerView).barcodeView.addStateListener(scannerStateListener)

        // ask the scanner widget to initialize itself based on the intent extras
        findViewById<DecoratedBarcodeView>(ViewIds.scannerView).initializeFromIntent(intent)
    }

    /**
     * Initialize the beep/vibrate utility.
     */
    private fun initBeepAndVibrate() {
        successSound = MediaPlayer.create(this, R.raw.success_beep)
        errorSound = MediaPlayer.create(this, R.raw.error_beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Scanner state listener.
     */
    private val scannerStateListener = object : CameraPreview.StateListener {

        override fun cameraError(error: Exception) {
            // Camera errors are only logged; the screen stays open until it is closed or the
            // timeout fires.
            Log.error("Scanner camera error: ", error)
        }

        // ignore all the other state changes
        override fun previewSized() = Unit
        override fun previewStarted() = Unit
        override fun previewStopped() = Unit
        override fun cameraClosed() = Unit
    }

    /**
     * Request required permissions.
     */
    private fun requestPermissions() {

        // build a list of all the permissions that the activity needs to work properly
        val permissions = arrayOf(Manifest.permission.CAMERA)

        // notify the permission manager to ask for these permissions
        permissionManager.requestPermissions(permissions, object : PermissionManagerListener {
            override fun onSuccess(permissionsApproved: String) {

                // commence camera scanning if the user granted the permissions
                Log.debug("PermissionManager.onSuccess(): permissionsApproved={}", permissionsApproved)
                startScan()
                // The 2-minute window starts only once the camera may be used.
                startInactivityTimer()
            }

            override fun onDenied(permissionsRequested: String, permissionsDenied: String) {

                // show a message box to alert the user that the required permissions were denied
                Log.debug("PermissionManager.onDenied(): permissionsRequested={}, permissionsDenied={}", permissionsRequested, permissionsDenied)
                Utilities.showMessage(this@ScannerActivity, getString(R.string.required_permissions_message_2))

                // since the required permissions were denied we are unable to proceed and instead close the screen
                closeScreen()
            }

            override fun onNeverAskAgain(permissionsRequested: String, permissionsDenied: String) {

                // show a message box to alert the user that the required camera permission is needed
                Log.debug("PermissionManager.onNeverAskAgain(): permissionsRequested={}, permissionsDenied={}", permissionsRequested, permissionsDenied)
                Utilities.showMessage(this@ScannerActivity, getString(R.string.required_permissions_message_camera))

                // direct the user to the app settings screen
                permissionManager.showAppSettings()

                // since the user likely will not have the chance to grant these permissions we are unable to proceed and instead close the screen
                closeScreen()
            }
        }, R.string.required_permissions_message)
    }

    /**
     * Set the click listeners for the screen buttons.
     */
    private fun setupScreenButtons() {
        // bind the "close" button to close the scanner screen
        findViewById<Button>(ViewIds.scannerCloseButton).setOnClickListener {
            closeScreen()
        }

        if (scannerFormField.scanParameters.allowManualEntry) {
            // bind the "manual entry" button to pause scanning and show the manual entry dialog
            findViewById<Button>(ViewIds.scannerManualEntryButton).setOnClickListener {
                // showManualEntryDialog stops the camera first, so no barcode is processed while
                // typing. dialogOk resumes the camera after the delay; dialogCancel resumes it at
                // once.
                showManualEntryDialog()
            }
        } else {
            // hide the manual entry button
            findViewById<Button>(ViewIds.scannerManualEntryButton).visibility = View.GONE
        }
    }

    /**
     * Start scanning.
     */
    private fun startScan() {
        showScanViewFinder()
        // The activity is passed as the BarcodeCallback, so decoded results arrive in
        // barcodeResult.
        findViewById<DecoratedBarcodeView>(ViewIds.scannerView).decodeSingle(this)
    }

    /**
     * Stop scanning.
     */
    private fun stopScan() {
        hideScanViewFinder()
        findViewById<DecoratedBarcodeView>(ViewIds.scannerView).barcodeView.stopDecoding()
    }

    /**
     * Show the view finder.
     */
    private fun showScanViewFinder() {
        findViewById<DecoratedBarcodeView>(ViewIds.scannerView).viewFinder.visibility = View.VISIBLE
    }

    /**
     * Hide the view finder.
     */
    private fun hideScanViewFinder() {
        findViewById<DecoratedBarcodeView>(ViewIds.scannerView).viewFinder.visibility = View.GONE
    }

    /**
     * Start the inactivity timeout.
     */
    private fun startInactivityTimer() {
        handler.postDelayed(inactivityTimeoutCallback, INACTIVITY_TIMEOUT)
    }

    /**
     * Stop the inactivity timeout.
     */
    private fun stopInactivityTimer() {
        // removeCallbacks drops every pending post of this runnable. processScanResult stops
        // before restarting, so the timeout always counts from the last scan.
        handler.removeCallbacks(inactivityTimeoutCallback)
    }

    /**
     * Inactivity timeout runnable.
     */
    private val inactivityTimeoutCallback = Runnable {

        // close the scanner screen if the activity is still visible
        if (!isFinishing) {
            // The check avoids a second setResult and finish when the screen is already closing.
            Log.debug("inactivityTimeoutCallback(): Closing scanner screen due to inactivity")
            closeScreen()
        }
    }

    /**
     * Scan result handler (when we have a barcode scan).
     */
    override fun barcodeResult(result: BarcodeResult) {

        // Camera results reduce to their text here; manual entry calls the String overload
        // directly, so both paths share the same validation.
        processScanResult(result)
    }

    /**
     * Process and validate the scan result.
     */
    private fun processScanResult(result: BarcodeResult) {

        // hide the scan view finder
        hideScanViewFinder()

        // retrieve the scanned text
        val scan = result.text

        // process the scanned text
        processScanResult(scan)
    }

    /**
     * Process and validate the scan result.
     */
    private fun processScanResult(scan: String) {

        // for debugging purposes, log the scanned barcode on internal builds
        if (BuildConfigUtils.isCabInternal()) {
            // Scanned values reach the log only on internal builds.
            Log.debug("processScanResult(): scan={}", scan)
        }

        // disable manual entry while processing the scan
        disableManualEntry()

        // disable the inactivity timer while processing the scan
        stopInactivityTimer()

        // a field that takes a single entry closes the screen after one valid scan
        if (scannerFormField.entryLimit == 1) {
            // confirm that this scan is a valid and expected value (i.e. pass the field's validation)
            if (scannerFormField.validateScanText(scan)) {
                // this scan did pass validation

                // show a success message and play a success sound
                showSuccessToast(scan)
                playSuccessAndVibrate()

                // add the scan data to the list of successful scans
                scanData.add(scan)

                // The return skips resuming the scanner and the inactivity timer, so a
                // single-entry field accepts no second scan and closes after 2000 ms, leaving the
                // success toast on screen.
                closeScreenWithDelay()
                return
            } else {
                // this scan did not pass validation

                // show an error message and play an error sound
                showErrorToast(INVALID_SCAN)
                // A rejected scan in single-entry mode falls through to resume scanning, so the
                // user can retry.
                playErrorAndVibrate()
            }
        } else {
            // confirm that the scan count limit has not been reached
            if (!scannerFormField.checkScanCount(scanData.size + initialScanCount)) {
                // limit has been reached

                // show an error message and play an error sound
                showErrorToast(SCAN_LIMIT_REACHED)
                // The limit is checked before validation, so once the limit is reached every scan
                // reports the limit error, valid or not. The count includes initialScanCount: for
                // example, 3 earlier entries plus 2 here passes 5.
                playErrorAndVibrate()
            } else /* still within the limit */ {

                // confirm that this scan is a valid and expected value (i.e. pass the field's validation)
                if (scannerFormField.validateScanText(scan)) {
                    // this scan did pass validation

                    // show a success message and play a success sound
                    showSuccessToast(scan)
                    playSuccessAndVibrate()

                    // Duplicates are not filtered, so the same value scanned twice is stored and
                    // counted twice.
                    scanData.add(scan)

                    // update the scanner status label
                    updateStatusLabel()

                } else /* not a valid scan */ {
                    // this scan did not pass validation

                    // show an error message and play an error sound
                    showErrorToast(INVALID_SCAN)
                    playErrorAndVibrate()
                }
            }
        }

        // let the user scan another code
        resumeScannerWithDelay()

        // re-enable the inactivity timer
        startInactivityTimer()
    }

    /**
     * Enable manual entry button if allowed
     */
    private fun enableManualEntry() {
        findViewById<Button>(ViewIds.scannerManualEntryButton).apply {
            isEnabled = true
        }
    }


    /**
     * Disable manual entry button
     */
    private fun disableManualEntry() {
        findViewById<Button>(ViewIds.scannerManualEntryButton).apply {
            isEnabled = false
        }
    }

    /**
     * Update the status label.
     */
    private fun updateStatusLabel() {

        // calculate the current scan count (and add the initial scan count if provided)
        val currentCount = scanData.size + initialScanCount

        // show the status label if a scan has been completed
        if (currentCount > 0) {
            // The label stays hidden while the count is 0 and is never hidden again once shown.
            // For example, initialScanCount 2 with no scans yet shows 2.
            findViewById<TextView>(ViewIds.scannerStatusLabel).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.scannerStatusLabel).text = getString(R.string.scan_status, currentCount)
        }
    }

    /**
     * Show the success toast.
     */
    private fun showSuccessToast(scan: String) {

        // the message to display on the toast
        val message = getString(R.string.scan_success_message, scan)

        // notify the user that the scan was detected successfully
        showCustomToast(message)
    }

    /**
     * Show the error toast.
     */
    private fun showErrorToast(code: Int) {

        // the message to display on the toast
        val messageResourceId = when (code) {
            // This class only passes SCAN_LIMIT_REACHED and INVALID_SCAN; any other code gets the
            // generic message.
            SCAN_LIMIT_REACHED -> {
                R.string.scan_limit_reached
            }
            INVALID_SCAN -> {
                R.string.invalid_scan_value
            }
            else -> {
                R.string.unknown_error
            }
        }

        // notify the user of the scan error
        showCustomToast(getString(messageResourceId), true)
    }

    /**
     * Show a customized toast.
     */
    private fun showCustomToast(message: String, showError: Boolean = false) {

        // create the a Toast object
        Toast(this).apply {
            // set the duration and position
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.CENTER_VERTICAL, 0, 0)

            // inflate the XML layout for the notification
            @SuppressLint("InflateParams")
            val layout = layoutInflater.inflate(R.layout.dialog_scan_status, null)
            // The inflated layout replaces the default toast view; it has no parent, hence the
            // null root.
            view = layout

            // get the views for the scan icon and message
            val successImageView = layout.findViewById<ImageView>(R.id.dialog_scan_success_icon)
            val errorImageView = layout.findViewById<ImageView>(R.id.dialog_scan_error_icon)
            val messageTextView = layout.findViewById<TextView>(R.id.dialog_scan_message)

            // by default show the success icon
            successImageView.visibility = View.VISIBLE
            errorImageView.visibility = View.GONE

            if (showError) {
                // show the error icon if specified
                successImageView.visibility = View.GONE
                errorImageView.visibility = View.VISIBLE
            }

            // set the message
            messageTextView.text = message

            // show the notification
            show()
        }
    }

    /**
     * Closes the scanner screen.
     */
    private fun closeScreen() {
        // Cancelling first keeps a pending timeout from calling closeScreen again after finish.
        stopInactivityTimer()

        // add the list of scanned codes the activity result intent
        val intent = Intent().apply {
            // The result holds only scans from this screen, not initialScanCount. It is RESULT_OK
            // on every close path, including cancel, timeout and denied permission, where the list
            // may be empty.
            putStringArrayListExtra(SCAN_DATA, scanData as ArrayList<String>)
        }

        // close the activity
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Closes the scanner screen after a short delay.
     */
    private fun closeScreenWithDelay() {
        // Waits SCAN_TOAST_DURATION so the success toast is seen. The isFinishing check skips the
        // close when the close button or the timeout already finished the screen.
        handler.postDelayed({
            if (!isFinishing) {
                closeScreen()
            }
        }, SCAN_TOAST_DURATION)
    }

    /**
     * Resumes the scanner after a short delay.
     */
    private fun resumeScannerWithDelay() {
        // Scanning resumes after the same 2000 ms the toast uses, unless the screen is already
        // finishing.
        handler.postDelayed({
            if (!isFinishing) {
                startScan()

                // Enable manual entry after reenabling scanner if allowed
                if (scannerFormField.scanParameters.allowManualEntry) {
                    // Only re-enabled when allowed, so a field without manual entry keeps the
                    // button hidden and disabled.
                    enableManualEntry()
                }
            }
        }, SCAN_TOAST_DURATION)

    }

    /**
     * Play the scan success sound.
     */
    private fun playSuccessAndVibrate() {
        // The error buzz (500 ms) is five times the success buzz (100 ms), so the outcome can be
        // told apart by feel.
        vibrator.vibrate(SUCCESS_VIBRATION_DURATION)
        // Each player is created once and reused for every scan.
        successSound.start()
    }

    /**
     * Play the scan error sound.
     */
    private fun playErrorAndVibrate() {
        vibrator.vibrate(ERROR_VIBRATION_DURATION)
        errorSound.start()
    }

    /**
     * Show manual entry dialog.
     */
    private fun showManualEntryDialog() {

        // stop scanning before showing the manual input dialog
        stopScan()

        // show the manual input dialog
        InputDialogFragment.newInstance(DIALOG_ID_MANUAL_ENTRY, getString(R.string.enter_barcode)).show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment")
    }

    /**
     * Manual entry return handler (when we have a barcode manually typed in).
     */
    override fun dialogOk(id: Int, value: String?) {

        // process the manually entered scan result as if the scanner had detected it
        processScanResult(value!!)
    }

    /**
     * Manual entry return handler (when the user cancels the manual entry).
     */
    override fun dialogCancel(id: Int) {

        // just resume the scanning process if the user cancelled entering the scan
        startScan()
    }

    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        // do nothing, just to appease the API contract
    }
}
