/*
 * Handles BBPOS reader management: connect, disconnect and reader-info calls go to the shared
 * connection and info controllers. signData maps the generic encryption method to the SDK enum and
 * packs the hex-encoded payload into an option table for encryptDataWithSettings. Nothing is
 * returned here, and unmapped methods send nothing.
 */
package com.stripe.core.bbpos

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bytearray.Extensions.toHexString
import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.ReaderManagementController
import java.util.Hashtable

class BBPOSReaderManagementController constructor(
    private val deviceController: BBPOSDeviceController,
    private val bbposReaderConnectionController: BBPOSReaderConnectionController,
    private val bbposReaderInfoController: BBPOSReaderInfoController
) : ReaderManagementController() {

    /**
     * The getter builds a new list on each read, with AES_CMAC first and MAC_ANSI_X9_19 second.
     * Both have a mapping in getBbposEncryptionMethod.
     */
    override val encryptionMethodsToTry: List<EncryptionMethod>
        get() = listOf(
            EncryptionMethod.AES_CMAC,
            EncryptionMethod.MAC_ANSI_X9_19
        )

    override fun connect(reader: Reader) {
        bbposReaderConnectionController.connect(reader)
    }

    override fun disconnect(reader: Reader) {
        bbposReaderConnectionController.disconnect(reader)
    }

    override fun requestReaderInfo() {
        bbposReaderInfoController.requestReaderInfo()
    }

    override fun signData(data: ByteArray, encryptionMethod: EncryptionMethod) {
        val bbposEncryptionMethod = getBbposEncryptionMethod(encryptionMethod)

        // A null mapping ends the call silently: no request is sent and no error is raised.
        if (bbposEncryptionMethod != null) {
            val hashtable = Hashtable<String, Any>()
            // The SDK table takes the payload as text, so each byte becomes two hex characters.
            hashtable["data"] = data.toHexString()
            hashtable["encryptionMethod"] = bbposEncryptionMethod
            deviceController.encryptDataWithSettings(hashtable)
        }
    }

    private fun getBbposEncryptionMethod(
        encryptionMethod: EncryptionMethod
    ): BBDeviceController.EncryptionMethod? {
        // Starts as null, so any method other than the two checked below stays unmapped.
        var bbposEncryptionMethod: BBDeviceController.EncryptionMethod? = null
        if (encryptionMethod == EncryptionMethod.AES_CMAC) {
            bbposEncryptionMethod = BBDeviceController.EncryptionMethod.AES_CMAC
        } else if (encryptionMethod == EncryptionMethod.MAC_ANSI_X9_19) {
            bbposEncryptionMethod = BBDeviceController.EncryptionMethod.MAC_ANSI_X9_19
        }
        return bbposEncryptionMethod
    }

    companion object {
        const val TAG = "BBPOSReaderManagementController"
    }
}
