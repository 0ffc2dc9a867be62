/*
 * Forwards EMV kernel steps from the hardware-neutral KernelController interface to the BBPOS
 * device controller. Account types and cancel requests are translated into the controller's own
 * calls. Each method calls deviceController.get() on every use rather than keeping the result, and
 * is synchronized on this instance, so calls from different threads reach the device one at a
 * time. The class keeps no state of its own; cancel relies on the caller to pass the phase it is
 * in.
 */
package com.stripe.core.bbpos.emv

import android.graphics.Rect
import c1.a_2
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.BBPOSAccountType
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.hardware.emv.AccountType
import com.stripe.core.hardware.emv.Phase
import java.util.Hashtable

class KernelController(private val deviceController: a_2<BBPOSDeviceController>) :
  com.stripe.core.hardware.emv.KernelController {

  @Synchronized
  override fun checkforInsertedCard() {
    // The mode limits this check to inserted cards, and the timeout value 1 is passed to the
    // controller unchanged.
    deviceController.get().checkCard(Hashtable<String, Any>().apply {
      put("checkCardMode", BBDeviceController.CheckCardMode.INSERT)
      put("checkCardTimeout", 1)
    })
  }

  @Synchronized
  override fun selectAccountType(accountType: AccountType) {
    // The when is an exhaustive expression with no else, so a new AccountType value will not
    // compile until it is mapped; note that CHECKING and SAVINGS map to differently named
    // constants.
    deviceController.get().selectAccountType(
      when (accountType) {
        AccountType.DEFAULT -> BBPOSAccountType.DEFAULT
        AccountType.CHECKING -> BBPOSAccountType.CHEQUE
        AccountType.SAVINGS -> BBPOSAccountType.SAVING
        AccountType.CREDIT -> BBPOSAccountType.CREDIT
      }
    )
  }

  @Synchronized
  override fun selectApplication(id: Int) {
    deviceController.get().selectApplication(id)
  }

  @Synchronized
  override fun sendConfirmation(approved: Boolean) {
    deviceController.get().sendFinalConfirmResult(approved)
  }

  @Synchronized
  override fun sendAuthResponse(tlvBlob: String) {
    deviceController.get().sendOnlineProcessResult(tlvBlob)
  }

  /**
   * Only registers the key layout with the controller. Each Rect is left, top, right, bottom. Rows
   * are 112 high with 16 gaps (key1 648–760, key4 776–888). The three columns are 8–224, 240–478
   * and 494–712, and key0 spans the full 8–712.
   */
  @Synchronized
  override fun startPinEntry() {
    // Touch areas of the on-screen PIN pad keys
    deviceController.get().setPinPadButtons(Hashtable(
      mapOf(
        "key1" to Rect(8, 648, 224, 760),
        "key2" to Rect(240, 648, 478, 760),
        "key3" to Rect(494, 648, 712, 760),
        "key4" to Rect(8, 776, 224, 888),
        "key5" to Rect(240, 776, 478, 888),
        "key6" to Rect(494, 776, 712, 888),
        "key7" to Rect(8, 904, 224, 1016),
        "key8" to Rect(240, 904, 478, 1016),
        "key9" to Rect(494, 904, 712, 1016),
        "key0" to Rect(8, 1032, 712, 1144),
        "cancel" to Rect(8, 1160, 224, 1272),
        "backspace" to Rect(240, 1160, 478, 1272),
        "enter" to Rect(494, 1160, 712, 1272)
      )
    ))
  }

  @Synchronized
  override fun cancel(currentPhase: Phase) {
    // Any other phase is ignored, so cancel sends nothing to the device outside these four.
    when (currentPhase) {
      Phase.APPLICATION_SELECTION -> deviceController.get().cancelSelectApplication()
      Phase.PIN -> deviceController.get().cancelPinEntry()
      // Cancelling here is the same as declining, just as sendConfirmation(false) does.
      Phase.FINAL_CONFIRMATION -> deviceController.get().sendFinalConfirmResult(false)
      // Cancelling during auth sends null in place of a TLV blob.
      Phase.AUTH -> deviceController.get().sendOnlineProcessResult(null)
      else -> { /* no cancel call */ }
    }
  }
}
