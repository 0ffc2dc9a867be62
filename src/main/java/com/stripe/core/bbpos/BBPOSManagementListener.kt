/*
 * Turns the reader's encrypt-data callback into a SignedData for the management listener. On
 * success with both ksn and mac present, the hex mac becomes bytes encoded as unwrapped Base64,
 * and every other outcome reports null.
 */
package com.stripe.core.bbpos

import android.util.Base64
import com.stripe.core.bytearray.Extensions
import com.stripe.core.hardware.ReaderManagementController
import com.stripe.core.hardware.emv.ConfigurationListener
import com.stripe.core.hardware.management.ReaderManagementListener
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.stripeterminal.log.Log
import java.util.Hashtable

/**
 * Status and configuration listeners go to the base class; this class only routes signing results.
 */
class BBPOSManagementListener(
  readerStatusListener: ReaderStatusListener,
  configurationListener: ConfigurationListener,
  private val readerManagementListener: ReaderManagementListener
) : BBPOSControllerListener(readerStatusListener, configurationListener) {
  override fun onReturnEncryptDataResult(
    isSuccess: Boolean,
    data: Hashtable<String, String>
  ) {
    LOGGER.d("onReturnEncryptDataResult $isSuccess")
    if (isSuccess) {
      val ksn = data["ksn"]
      val signedData = data["mac"]
      // A missing ksn or mac gets the same null as a failed signing.
      if (signedData != null && ksn != null) {
        LOGGER.d("Valid Signature Response data: $data")
        // Hex mac "0A1B" becomes bytes 0x0A,0x1B, then Base64 "Chs="; the method is always
        // UNKNOWN.
        readerManagementListener.handleSignedData(
          ReaderManagementController.SignedData(
            ksn,
            Base64.encodeToString(
              with(Extensions) { signedData.hexStringToByteArray() },
              Base64.NO_WRAP
            ),
            ReaderManagementController.EncryptionMethod.UNKNOWN
          )
        )
      } else {
        LOGGER.d("Invalid Signature Response $data")
        readerManagementListener.handleSignedData(null)
      }
    } else {
      LOGGER.d("Signing Failed $data")
      readerManagementListener.handleSignedData(null)
    }
  }

  companion object {
    private val LOGGER = Log.getLogger(BBPOSManagementListener::class.java)
  }
}
