/*
 * Declares the commands other code issues to a BBPOS reader. Every method returns Unit, so any
 * reply must come back by another route, such as the listener callbacks in
 * BBPOSControllerListener.
 */
package com.stripe.core.bbpos

import android.bluetooth.BluetoothDevice
import android.graphics.Rect

import java.util.Hashtable

@Suppress("TooManyFunctions")
interface BBPOSDeviceController {

  fun cancelCheckCard()

  fun cancelPinEntry()

  fun cancelSelectApplication()

  fun checkCard(data: Hashtable<String, Any>)

  fun connectBT(bluetoothDevice: BluetoothDevice)

  fun disconnectBT()

  fun disconnectSerial()

  fun encryptDataWithSettings(settings: Hashtable<String, Any>)

  fun getDeviceInfo()

  fun readAID(appIndex: String)

  fun readTerminalSetting(dol: String)

  /**
   * Takes the module's BBPOSAccountType rather than a raw index; the implementation does the
   * conversion.
   */
  fun selectAccountType(accountType: BBPOSAccountType)

  fun selectApplication(index: Int)

  fun sendFinalConfirmResult(confirmResult: Boolean)

  fun sendOnlineProcessResult(onlineResult: String?)

  fun setPinPadButtons(pinButton: Hashtable<String, Rect>)

  fun startBTScan(deviceName: Array<String>, scanTimeout: Int)

  fun startEmv(data: Hashtable<String, Any>)

  fun startSerial()

  fun stopBTScan()

  fun updateAID(data: Hashtable<String, String>)

  fun updateDisplaySettings(data: Hashtable<String, Any>)

  fun updateTerminalSettings(tlv: String)
}
