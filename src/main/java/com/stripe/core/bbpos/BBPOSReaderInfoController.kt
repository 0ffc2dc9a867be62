/*
 * Serves reader-info requests for BBPOS readers by logging each one and asking the device
 * controller for its device info.
 */
package com.stripe.core.bbpos

import android.util.Log
import com.stripe.core.hardware.ReaderInfoController

class BBPOSReaderInfoController(
    private val deviceController: BBPOSDeviceController
) : ReaderInfoController {

    override fun requestReaderInfo() {
        Log.i(TAG, "requestReaderInfo")
        deviceController.getDeviceInfo()
    }

    companion object {
        private val TAG = BBPOSReaderInfoController::class.simpleName
    }
}
