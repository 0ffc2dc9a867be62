/*
 * Adapts the generic reader controller to BBPOS hardware. Connection and reader-info requests pass
 * straight to the shared connection and info controllers. enableDevice turns a ReaderConfiguration
 * into the SDK's start-EMV option table, adds the quick chip setting and hands the table to the
 * device controller. disableDevice cancels card checking for any status except idle.
 */
package com.stripe.core.bbpos

import android.util.Log
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.emv.CheckCardModeConverter
import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.ReaderConfiguration
import com.stripe.core.hardware.ReaderController
import com.stripe.core.hardware.emv.CardStatus
import com.stripe.core.hardware.emv.CombinedKernelInterface
import com.stripe.core.time.Clock
import java.util.Hashtable

class BBPOSReaderController constructor(
    kernelInterface: CombinedKernelInterface,
    private val clock: Clock,
    private val deviceController: BBPOSDeviceController,
    private val bbposReaderConnectionController: BBPOSReaderConnectionController,
    private val bbposReaderInfoController: BBPOSReaderInfoController
) : ReaderController(kernelInterface) {

    override fun connect(reader: Reader) {
        bbposReaderConnectionController.connect(reader)
    }

    override fun disconnect(reader: Reader) {
        bbposReaderConnectionController.disconnect(reader)
    }

    override fun requestReaderInfo() {
        bbposReaderInfoController.requestReaderInfo()
    }

    override fun enableDevice(configuration: ReaderConfiguration) {
        Log.i(TAG, "enableDevice")
        // The kernel gets the EMV transaction type before the option table is built and startEmv
        // is called.
        kernelInterface.setTransactionType(configuration.emvTransactionType)
        val emvArgs: Hashtable<String, Any> =
            createStartEmvOptions(
                amount = configuration.transactionAmount,
                transactionType = when (configuration.transactionType) {
                    ReaderConfiguration.TransactionType.GOODS ->
                        BBDeviceController.TransactionType.GOODS
                    ReaderConfiguration.TransactionType.REFUND ->
                        BBDeviceController.TransactionType.REFUND
                },
                clock = clock,
                emvTransactionType = configuration.emvTransactionType,
                checkCardMode = CheckCardModeConverter.toCheckCardMode(configuration.readersEnabled)
            )

        // The SDK takes quick chip mode as an integer code, added to the table after
        // createStartEmvOptions returns, e.g. USE_QUICKCHIP becomes 2.
        emvArgs["quickChipOption"] = when (configuration.quickChipMode) {
            ReaderConfiguration.QuickChipOption.USE_EMV -> 0
            ReaderConfiguration.QuickChipOption.USE_CONFIG -> 1
            ReaderConfiguration.QuickChipOption.USE_QUICKCHIP -> 2
        }
        deviceController.startEmv(emvArgs)
    }

    override fun disableDevice(cardStatus: CardStatus) {
        Log.i(TAG, "disableDevice $cardStatus")
        // Any status other than CARD_IDLE cancels the pending card check; CARD_IDLE makes no call
        // to the device.
        if (cardStatus != CardStatus.CARD_IDLE) {
            deviceController.cancelCheckCard()
        }
    }

    companion object {
        const val TAG = "BBPOSReaderController"
    }
}
