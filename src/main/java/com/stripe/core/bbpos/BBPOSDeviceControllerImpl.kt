/*
 * Implements BBPOSDeviceController by forwarding each command to a wrapped BBDeviceController,
 * after writing the method name at debug level. Arguments pass through unchanged except in two
 * places: selectAccountType turns the enum into the controller's integer index, and
 * disconnectSerial calls stopSerial. No call returns a value, and the only state kept is the
 * controller reference, so call order is whatever the controller itself requires.
 */
package com.stripe.core.bbpos

import android.bluetooth.BluetoothDevice
import android.graphics.Rect

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.stripeterminal.log.Log

import java.util.Hashtable

/**
 * The controller comes from outside; this class neither creates nor releases it.
 */
internal class BBPOSDeviceControllerImpl(
  private val controller: BBDeviceController
) : BBPOSDeviceController {

  override fun cancelCheckCard() {
    LOGGER.d("cancelCheckCard")
    controller.cancelCheckCard()
  }

  override fun cancelPinEntry() {
    LOGGER.d("cancelPinEntry")
    controller.cancelPinEntry()
  }

  override fun cancelSelectApplication() {
    LOGGER.d("cancelSelectApplication")
    controller.cancelSelectApplication()
  }

  override fun checkCard(data: Hashtable<String, Any>) {
    LOGGER.d("checkCard")
    controller.checkCard(data)
  }

  override fun connectBT(bluetoothDevice: BluetoothDevice) {
    LOGGER.d("connectBT")
    controller.connectBT(bluetoothDevice)
  }

  override fun disconnectBT() {
    LOGGER.d("disconnectBT")
    controller.disconnectBT()
  }

  override fun disconnectSerial() {
    LOGGER.d("disconnectSerial")
    // The serial disconnect maps to the controller's stopSerial, the counterpart of startSerial
    // below.
    controller.stopSerial()
  }

  /**
   * Only method names are logged, never arguments, so the settings tables, card data and TLV
   * strings passed here and elsewhere stay out of the log.
   */
  override fun encryptDataWithSettings(settings: Hashtable<String, Any>) {
    LOGGER.d("encryptDataWithSettings")
    controller.encryptDataWithSettings(settings)
  }

  override fun getDeviceInfo() {
    LOGGER.d("getDeviceInfo")
    controller.getDeviceInfo()
  }

  override fun readAID(appIndex: String) {
    LOGGER.d("readAID")
    controller.readAID(appIndex)
  }

  override fun readTerminalSetting(dol: String) {
    LOGGER.d("readTerminalSetting")
    controller.readTerminalSetting(dol)
  }

  override fun selectAccountType(accountType: BBPOSAccountType) {
    LOGGER.d("selectAccountType")
    // toIndex converts the enum into the Int that the controller's selectAccountType takes.
    controller.selectAccountType(accountType.toIndex())
  }

  override fun selectApplication(index: Int) {
    LOGGER.d("selectApplication")
    controller.selectApplication(index)
  }

  override fun sendFinalConfirmResult(confirmResult: Boolean) {
    LOGGER.d("sendFinalConfirmResult")
    controller.sendFinalConfirmResult(confirmResult)
  }

  override fun sendOnlineProcessResult(onlineResult: String?) {
    LOGGER.d("sendOnlineProcessResult")
    // A null result is passed straight through; nothing here substitutes a default.
    controller.sendOnlineProcessResult(onlineResult)
  }

  override fun setPinPadButtons(pinButton: Hashtable<String, Rect>) {
    LOGGER.d("setPinPadButtons")
    controller.setPinPadButtons(pinButton)
  }

  override fun startBTScan(deviceName: Array<String>, scanTimeout: Int) {
    LOGGER.d("startBTScan")
    controller.startBTScan(deviceName, scanTimeout)
  }

  override fun startEmv(data: Hashtable<String, Any>) {
    LOGGER.d("startEmv")
    controller.startEmv(data)
  }

  override fun startSerial() {
    LOGGER.d("startSerial")
    controller.startSerial()
  }

  override fun stopBTScan() {
    LOGGER.d("stopBTScan")
    controller.stopBTScan()
  }

  override fun updateAID(data: Hashtable<String, String>) {
    LOGGER.d("updateAID")
    controller.updateAID(data)
  }

  override fun updateDisplaySettings(data: Hashtable<String, Any>) {
    LOGGER.d("updateDisplaySettings")
    controller.updateDisplaySettings(data)
  }

  override fun updateTerminalSettings(tlv: String) {
    LOGGER.d("updateTerminalSettings")
    controller.updateTerminalSettings(tlv)
  }

  /**
   * Shared logger tagged with this class.
   */
  companion object {
    private val LOGGER = Log.getLogger(BBPOSDeviceControllerImpl::class.java)
  }
}
