/*
 * Adapts the BBPOS device controller's callback interface into calls on two listeners. Connection,
 * battery, device-info and error events go to the ReaderStatusListener. AID, terminal-setting and
 * display-setting reads and updates go to the ConfigurationListener. Each forwarding callback
 * first logs its name at info level, then turns the controller's raw types (Hashtables and status
 * enums) into plain maps, Reader values or booleans. Connection and error handlers are final, so
 * subclasses cannot change how link state is reported; the other callbacks are open, and many are
 * empty defaults that a subclass overrides only for the events it handles.
 */
package com.stripe.core.bbpos

import android.bluetooth.BluetoothDevice

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.CAPK
import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.emv.ConfigurationListener
import com.stripe.core.hardware.status.BBPOSTamper
import com.stripe.core.hardware.status.ReaderException
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.stripeterminal.log.Log

import java.util.ArrayList
import java.util.Hashtable

/**
 * Both listeners are fixed at construction and never replaced, so every event forwarded by one
 * instance reaches the same pair of listeners.
 */
internal abstract class BBPOSControllerListener(
    private val readerStatusListener: ReaderStatusListener,
    private val configurationListener: ConfigurationListener
) : BBDeviceController.BBDeviceControllerListener {

  /**
   * The BluetoothDevice is turned into a Reader.BluetoothReader before forwarding, so the status
   * listener never receives the Android type itself.
   */
  final override fun onBTConnected(connectedDevice: BluetoothDevice) {
    LOGGER.i("onBTConnected")
    readerStatusListener.handleReaderConnect(Reader.BluetoothReader.fromBluetoothDevice(connectedDevice))
  }

  /**
   * Several causes all end in the same handleReaderDisconnect call: a Bluetooth disconnect, a
   * serial disconnect and the link-setup errors in onError. The listener cannot tell these causes
   * apart.
   */
  final override fun onBTDisconnected() {
    LOGGER.i("onBTDisconnected")
    readerStatusListener.handleReaderDisconnect()
  }

  /**
   * The reported BatteryStatus is not passed on; the listener learns only that the battery is low.
   */
  final override fun onBatteryLow(batteryStatus: BBDeviceController.BatteryStatus) {
    LOGGER.i("onBatteryLow")
    readerStatusListener.handleLowBattery()
  }

  /**
   * Sorts controller errors into three outcomes. An uninitialised link, or a failure to start or
   * get permission for a Bluetooth, audio, USB or serial link, is treated as a disconnect.
   * DEVICE_BUSY gets its own handler, and everything else becomes a reader exception.
   */
  final override fun onError(
    error: BBDeviceController.Error,
    errorMessage: String
  ) {
    LOGGER.i("onError $error, $errorMessage")
    when (error) {
      BBDeviceController.Error.COMM_LINK_UNINITIALIZED,
      BBDeviceController.Error.FAIL_TO_START_BT,
      BBDeviceController.Error.AUDIO_PERMISSION_DENIED,
      BBDeviceController.Error.FAIL_TO_START_AUDIO,
      BBDeviceController.Error.USB_DEVICE_NOT_FOUND,
      BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED,
      BBDeviceController.Error.USB_NOT_SUPPORTED,
      BBDeviceController.Error.FAIL_TO_START_SERIAL,
      BBDeviceController.Error.FAIL_TO_START_USB,
      BBDeviceController.Error.SERIAL_PERMISSION_DENIED ->
        readerStatusListener.handleReaderDisconnect()
      BBDeviceController.Error.DEVICE_BUSY -> readerStatusListener.handleDeviceBusy()
      // TAMPER builds its exception from the message text via BBPOSTamper.fromErrorMessage. Any
      // other error falls to the next branch, which joins the enum name and the message, so an
      // error named X with message "m" yields a ReaderException with text "X: m".
      BBDeviceController.Error.TAMPER -> readerStatusListener.handleReaderException(BBPOSTamper.fromErrorMessage(errorMessage))
      else -> readerStatusListener.handleReaderException(ReaderException("${error.name}: $errorMessage"))
    }
  }

  /**
   * Logs the whole info table, then lets ReaderInfoMaker turn the raw string pairs into the value
   * handed to the status listener.
   */
  override fun onReturnDeviceInfo(deviceInfoTable: Hashtable<String, String>) {
    LOGGER.i("onReturnDeviceInfo $deviceInfoTable")
    readerStatusListener.handleDeviceInfo(ReaderInfoMaker.fromBbposReader(deviceInfoTable))
  }

  /**
   * toMap gives the configuration listener a read-only Kotlin map built from the entries present
   * at this moment, rather than the controller's Hashtable itself.
   */
  override fun onReturnReadAIDResult(data: Hashtable<String, Any>) {
    LOGGER.i("onReturnReadAIDResult")
    configurationListener.handleReaderAid(data.toMap())
  }

  /**
   * Same conversion as the AID read above, applied to terminal settings.
   */
  override fun onReturnReadTerminalSettingResult(result: Hashtable<String, Any>) {
    LOGGER.i("onReturnReadTerminalSettingResult")
    configurationListener.handleReaderSettings(result.toMap())
  }

  override fun onReturnUpdateAIDResult(data: Hashtable<String, BBDeviceController.TerminalSettingStatus>) {
    LOGGER.i("onReturnUpdateAIDResult")
    // An empty result or any non-successful entry counts as a failure
    val success = !(data.isEmpty() || data.values.any { it != BBDeviceController.TerminalSettingStatus.SUCCESS })
    // Worked example: two entries that are both SUCCESS give true; one SUCCESS plus one other
    // status gives false, and so does an empty table.
    configurationListener.handleUpdateReaderAidData(success)
  }

  /**
   * Only the success flag reaches the listener; the accompanying message is dropped.
   */
  override fun onReturnUpdateDisplaySettingsResult(success: Boolean, message: String) {
    LOGGER.i("onReturnUpdateDisplaySettingsResult")
    configurationListener.handleDisplaySettings(success)
  }

  /**
   * This single-status callback and the per-entry table callback below both report through
   * handleUpdateReaderSettings. The listener gets one boolean whichever form the controller uses.
   */
  override fun onReturnUpdateTerminalSettingResult(terminalSettingStatus: BBDeviceController.TerminalSettingStatus) {
    LOGGER.i("onReturnUpdateTerminalSettingResult")
    configurationListener.handleUpdateReaderSettings(terminalSettingStatus == BBDeviceController.TerminalSettingStatus.SUCCESS)
  }

  override fun onReturnUpdateTerminalSettingsResult(data: Hashtable<String, BBDeviceController.TerminalSettingStatus>) {
    LOGGER.i("onReturnUpdateTerminalSettingsResult")
    // An empty result or any non-successful entry counts as a failure
    val success = !(data.isEmpty() || data.values.any { it != BBDeviceController.TerminalSettingStatus.SUCCESS })
    // Uses the same all-SUCCESS rule as the AID update above.
    configurationListener.handleUpdateReaderSettings(success)
  }

  /**
   * A serial link carries no device object, so the fixed Reader.SerialReader value is reported.
   */
  final override fun onSerialConnected() {
    LOGGER.i("onSerialConnected")
    readerStatusListener.handleReaderConnect(Reader.SerialReader)
  }

  final override fun onSerialDisconnected() {
    LOGGER.i("onSerialDisconnected")
    readerStatusListener.handleReaderDisconnect()
  }

  /**
   * From here on the callbacks are open, empty defaults, apart from a few that only log. A
   * subclass overrides whichever payment, display or peripheral events it must act on; any it
   * leaves alone are dropped.
   */
  override fun onAudioAutoConfigCompleted(success: Boolean, autoConfigSettings: String) {}

  override fun onAudioAutoConfigError(autoConfigError: BBDeviceController.AudioAutoConfigError) {}

  override fun onAudioAutoConfigProgressUpdate(progress: Double) {}

  override fun onAudioDevicePlugged() {}

  override fun onAudioDeviceUnplugged() {}

  override fun onBTRequestPairing() {}

  override fun onBTReturnScanResults(foundDevices: List<BluetoothDevice>) {}

  override fun onBTScanStopped() {}

  override fun onBTScanTimeout() {}

  override fun onBarcodeReaderConnected() {}

  override fun onBarcodeReaderDisconnected() {}

  override fun onDeviceDisplayingPrompt() {}

  override fun onDeviceHere(isHere: Boolean) {}

  override fun onDeviceReset(reset: Boolean, resetReason: BBDeviceController.DeviceResetReason) {}

  override fun onDeviceResetAlert(reminderTimeInMinutes: Int) {}

  override fun onEnterStandbyMode() {}

  /**
   * Only logs; a null support string prints as nothing. For example, result 1, index 2 and null
   * support give "Functional test result <1> for index <2>. ".
   */
  override fun onHardwareFunctionalTestResult(result: Int, index: Int, support: String?) {
    LOGGER.d("Functional test result <$result> for index <$index>. ${support ?: ""}")
  }

  override fun onNoAudioDeviceDetected() {}

  override fun onPowerButtonPressed() {}

  override fun onPowerConnected(
    source: BBDeviceController.PowerSource?,
    status: BBDeviceController.BatteryStatus?
  ) {
  }

  override fun onPowerDisconnected(source: BBDeviceController.PowerSource?) {}

  override fun onPowerDown() {}

  override fun onPrintDataCancelled() {}

  override fun onPrintDataEnd() {}

  override fun onRequestAmountConfirm(data: Hashtable<String, String>?) {}

  override fun onRequestClearDisplay() {}

  override fun onRequestDisplayAsterisk(asteriskCount: Int) {}

  override fun onRequestDisplayLEDIndicator(status: BBDeviceController.ContactlessStatus) {}

  override fun onRequestDisplayText(
    displayText: BBDeviceController.DisplayText,
    displayTextLanguage: String
  ) {
  }

  override fun onRequestFinalConfirm() {}

  override fun onRequestKeypadResponse() {}

  override fun onRequestOnlineProcess(tlv: String) {}

  override fun onRequestOtherAmount(type: BBDeviceController.AmountInputType?) {}

  override fun onRequestPinEntry(pinEntrySource: BBDeviceController.PinEntrySource) {}

  override fun onRequestPrintData(index: Int, isUnicode: Boolean) {}

  override fun onRequestProduceAudioTone(tone: BBDeviceController.ContactlessStatusTone) {}

  override fun onRequestSelectAccountType() {}

  override fun onRequestSelectApplication(appList: ArrayList<String>) {}

  override fun onRequestSetAmount() {}

  override fun onRequestStartEmv() {}

  override fun onRequestTerminalTime() {}

  override fun onReturnAccountSelectionResult(
    result: BBDeviceController.AccountSelectionResult,
    selectedAccountType: Int
  ) {
  }

  override fun onReturnAmount(data: Hashtable<String, String>) {}

  override fun onReturnAmountConfirmResult(confirmResult: Boolean) {}

  override fun onReturnApduResult(success: Boolean, data: Hashtable<String, Any>) {}

  override fun onReturnBarcode(barcode: String) {}

  override fun onReturnBatchData(tlv: String) {}

  override fun onReturnCAPKDetail(capk: CAPK) {}

  override fun onReturnCAPKList(capkList: List<CAPK>) {}

  override fun onReturnCAPKLocation(location: String) {}

  override fun onReturnCancelCheckCardResult(cancelCheckCardResult: Boolean) {}

  override fun onReturnCheckCardResult(
    checkCardResult: BBDeviceController.CheckCardResult,
    cardData: Hashtable<String, String>
  ) {
  }

  override fun onReturnControlLEDResult(success: Boolean, errorMessage: String) {}

  override fun onReturnDebugLog(info: Hashtable<String, Any>?) {}

  override fun onReturnDisableAccountSelectionResult(success: Boolean) {}

  override fun onReturnDisableInputAmountResult(success: Boolean) {}

  override fun onReturnDisplayPromptResult(result: BBDeviceController.DisplayPromptResult) {}

  override fun onReturnEmvCardDataResult(success: Boolean, tlv: String) {}

  override fun onReturnEmvCardNumber(success: Boolean, cardNumber: String) {}

  override fun onReturnEmvReport(tlv: String) {}

  override fun onReturnEmvReportList(data: Hashtable<String, String>) {}

  override fun onReturnEnableAccountSelectionResult(success: Boolean) {}

  override fun onReturnEnableInputAmountResult(success: Boolean) {}

  override fun onReturnEncryptDataResult(success: Boolean, data: Hashtable<String, String>) {}

  override fun onReturnEncryptPinResult(success: Boolean, data: Hashtable<String, String>) {}

  override fun onReturnFunctionKey(functionKey: BBDeviceController.FunctionKey) {}

  override fun onReturnInjectSessionKeyResult(success: Boolean, data: Hashtable<String, String>) {}

  override fun onReturnNfcDataExchangeResult(success: Boolean, data: Hashtable<String, String>) {}

  override fun onReturnNfcDetectCardResult(nfcDetectCardResult: BBDeviceController.NfcDetectCardResult, data: Hashtable<String, Any>) {}

  override fun onReturnPhoneNumber(phoneEntryResult: BBDeviceController.PhoneEntryResult, phoneNumber: String) {}

  override fun onReturnPinEntryResult(pinEntryResult: BBDeviceController.PinEntryResult, data: Hashtable<String, String>?) {}

  override fun onReturnPowerOffIccResult(success: Boolean) {}

  override fun onReturnPowerOnIccResult(
    success: Boolean,
    ksn: String,
    atr: String,
    atrLen: Int
  ) {
  }

  override fun onReturnPrintResult(printResult: BBDeviceController.PrintResult) {}

  override fun onReturnReadDisplaySettingsResult(success: Boolean, displaySettings: Hashtable<String, Any>?) {}

  override fun onReturnReadDisplayStringResult(success: Boolean, displayStrings: Hashtable<String, String>?) {}

  override fun onReturnReadGprsSettingsResult(success: Boolean, data: Hashtable<String, Any>) {}

  override fun onReturnReadWiFiSettingsResult(success: Boolean, data: Hashtable<String, Any>) {}

  override fun onReturnRemoveCAPKResult(success: Boolean) {}

  override fun onReturnReversalData(tlv: String) {}

  /**
   * Logged at info level but forwarded to neither listener.
   */
  override fun onReturnSetPinPadButtonsResult(result: Boolean) {
    LOGGER.i("onReturnSetPinPadButtonsResult $result")
  }

  override fun onReturnSetPinPadOrientationResult(success: Boolean) {}

  override fun onReturnTransactionResult(transResult: BBDeviceController.TransactionResult) {}

  override fun onReturnUpdateCAPKResult(success: Boolean) {}

  override fun onReturnUpdateDisplaySettingsProgress(progress: Double) {}

  override fun onReturnUpdateDisplayStringResult(success: Boolean, message: String?) {}

  override fun onReturnUpdateGprsSettingsResult(success: Boolean, data: Hashtable<String, BBDeviceController.TerminalSettingStatus>) {}

  override fun onReturnUpdateWiFiSettingsResult(success: Boolean, data: Hashtable<String, BBDeviceController.TerminalSettingStatus>) {}

  override fun onReturnVasResult(result: BBDeviceController.VASResult, data: Hashtable<String, Any>) {}

  /**
   * Session errors do not pass through onError's mapping, so by default they reach neither
   * listener.
   */
  override fun onSessionError(sessionError: BBDeviceController.SessionError, errorMessage: String) {}

  override fun onSessionInitialized() {}

  override fun onUsbConnected() {}

  override fun onUsbDisconnected() {}

  override fun onWaitingForCard(checkCardMode: BBDeviceController.CheckCardMode) {}

  override fun onWaitingReprintOrPrintNext() {}

  /**
   * One logger shared by every instance, tagged with this base class even when the instance is a
   * subclass.
   */
  companion object {
    private val LOGGER = Log.getLogger(BBPOSControllerListener::class.java)
  }
}
