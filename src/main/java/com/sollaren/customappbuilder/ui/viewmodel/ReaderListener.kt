/*
 * Declares the callbacks a screen implements to hear card reader events, one method per event.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import com.stripe.stripeterminal.external.models.TerminalException

/**
 * The card reader events that ReaderManager forwards to the screen that listens.
 */
interface ReaderListener {
    fun onStartInstallingUpdate(updateTimeEstimate: String, mandatory: Boolean)
    /**
     * serialNumber is nullable, so implementations must handle a disconnect with no serial number.
     */
    fun onUnexpectedReaderDisconnect(serialNumber: String?)
    fun onReportLowBatteryWarning()
    fun onReportReaderSoftwareUpdateProgress(progress: Float)
    fun onReportAvailableUpdate(updateTimeEstimate: String)
    /**
     * e is nullable; implementations must handle both a null and a non-null exception.
     */
    fun onFinishInstallingUpdate(e: TerminalException?)
    fun onRequestReaderInput(options: String)
    fun onReportReaderEvent(message: String)
    fun onRequestReaderDisplayMessage(messageResId: Int)
}
