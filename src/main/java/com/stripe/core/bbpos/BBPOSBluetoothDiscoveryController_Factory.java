/*
 * Builds a new BBPOSBluetoothDiscoveryController on each get(), taking the status listener and the
 * clock from their a_2 values at that moment. The scanner a_2 is handed over as it is, without
 * calling its get(), so this factory never fetches a BluetoothLeScanner itself.
 */
package com.stripe.core.bbpos;

import android.bluetooth.le.BluetoothLeScanner;

import com.stripe.core.hardware.status.ReaderStatusListener;
import com.stripe.core.time.Clock;

import y1.a_2;

public final class BBPOSBluetoothDiscoveryController_Factory implements a_2<BBPOSBluetoothDiscoveryController> {
  private final a_2<ReaderStatusListener> readerStatusListenerProvider;

  private final a_2<BluetoothLeScanner> scannerProvider;

  private final a_2<Clock> clockProvider;

  public BBPOSBluetoothDiscoveryController_Factory(
      a_2<ReaderStatusListener> readerStatusListenerProvider,
      a_2<BluetoothLeScanner> scannerProvider, a_2<Clock> clockProvider) {
    this.readerStatusListenerProvider = readerStatusListenerProvider;
    this.scannerProvider = scannerProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public BBPOSBluetoothDiscoveryController get() {
    return newInstance(readerStatusListenerProvider.get(), scannerProvider, clockProvider.get());
  }

  public static BBPOSBluetoothDiscoveryController_Factory create(
      a_2<ReaderStatusListener> readerStatusListenerProvider,
      a_2<BluetoothLeScanner> scannerProvider, a_2<Clock> clockProvider) {
    return new BBPOSBluetoothDiscoveryController_Factory(readerStatusListenerProvider, scannerProvider, clockProvider);
  }

  /**
   * Builds from values the caller already holds, bypassing the stored fields.
   */
  public static BBPOSBluetoothDiscoveryController newInstance(
      ReaderStatusListener readerStatusListener,
      a_2<BluetoothLeScanner> scannerProvider, Clock clock) {
    return new BBPOSBluetoothDiscoveryController(readerStatusListener, scannerProvider, clock);
  }
}
