package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Interface for Bluetooth Reader events.
 */
interface BluetoothReaderListener {
    /**
     * Called when a software update is available for the connected reader.
     *
     * @param update the details of the available update
     */
    fun onReportAvailableUpdate(
        update: ReaderSoftwareUpdate
    ) {}

    /**
     * Called when an available software update starts.
     *
     * @param update update information such as its required version
     * @param cancelable the delegate to call `.cancel()` to stop installation
     */
    fun onStartInstallingUpdate(
        update: ReaderSoftwareUpdate,
        cancelable: Cancelable?
    ) {
    }

    /**
     * Called when a reader update makes an update of its progress.
     *
     * @param progress the progress of the reader update install
     */
    fun onReportReaderSoftwareUpdateProgress(
        progress: Float
    ) {}

    /**
     * Called when the software update finishes installing, or with an exception if it fails.
     *
     * @param update the details of the finished update
     * @param e the error that may have occurred while updating the reader
     */
    fun onFinishInstallingUpdate(
        update: ReaderSoftwareUpdate?,
        e: TerminalException? = null
    ) {}

    /**
     * Called when an "important" user event has occurred.
     *
     * @param event the event that occurred
     */
    fun onReportReaderEvent(
        event: ReaderEvent
    ) {}

    /**
     * Called when the reader is running low on battery.
     */
    fun onReportLowBatteryWarning() {}

    /**
     * Called when the reader requests input from the cardholder
     */
    fun onRequestReaderInput(
        options: ReaderInputOptions
    ) {}

    /**
     * Called when the reader requests a change in display message
     */
    fun onRequestReaderDisplayMessage(
        message: ReaderDisplayMessage
    ) {}
}
