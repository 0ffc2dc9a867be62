/*
 * Supplies BBPOSTransactionListener instances from six inputs. Four of them are resolved eagerly
 * on each get() call: the magstripe listener, kernel interface, configuration listener and reader
 * status listener. The reader controller and the connected reader are handed over unresolved. The
 * reader controller goes in as a Lazy built from its provider, and the connected-reader provider
 * is passed through as it is, so the listener decides when either is fetched.
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.Reader;
import com.stripe.core.hardware.emv.CombinedKernelInterface;
import com.stripe.core.hardware.emv.ConfigurationListener;
import com.stripe.core.hardware.magstripe.MagstripeTransactionListener;
import com.stripe.core.hardware.status.ReaderStatusListener;

import lazy.Lazy;

import internal.DoubleCheck;

import inject.Provider;

public final class BBPOSTransactionListener_Factory implements Provider<BBPOSTransactionListener> {
  /**
   * get() never calls this provider directly; it only wraps it in a Lazy, so building the listener
   * does not by itself construct a reader controller.
   */
  private final Provider<BBPOSReaderController> readerControllerProvider;

  private final Provider<MagstripeTransactionListener> magstripeListenerProvider;

  private final Provider<CombinedKernelInterface> kernelInterfaceProvider;

  private final Provider<ConfigurationListener> configurationListenerProvider;

  private final Provider<ReaderStatusListener> readerStatusListenerProvider;

  /**
   * Stays a Provider all the way into the listener, which can ask it for the current Reader
   * whenever needed instead of holding one fixed Reader from construction.
   */
  private final Provider<Reader> connectedReaderProvider;

  public BBPOSTransactionListener_Factory(Provider<BBPOSReaderController> readerControllerProvider,
      Provider<MagstripeTransactionListener> magstripeListenerProvider,
      Provider<CombinedKernelInterface> kernelInterfaceProvider,
      Provider<ConfigurationListener> configurationListenerProvider,
      Provider<ReaderStatusListener> readerStatusListenerProvider,
      Provider<Reader> connectedReaderProvider) {
    this.readerControllerProvider = readerControllerProvider;
    this.magstripeListenerProvider = magstripeListenerProvider;
    this.kernelInterfaceProvider = kernelInterfaceProvider;
    this.configurationListenerProvider = configurationListenerProvider;
    this.readerStatusListenerProvider = readerStatusListenerProvider;
    this.connectedReaderProvider = connectedReaderProvider;
  }

  @Override
  public BBPOSTransactionListener get() {
    // A new Lazy is created on each get() call, so two listeners built here share one memoized
    // reader controller only if the underlying provider itself returns a shared instance.
    return newInstance(DoubleCheck.lazy(readerControllerProvider), magstripeListenerProvider.get(), kernelInterfaceProvider.get(), configurationListenerProvider.get(), readerStatusListenerProvider.get(), connectedReaderProvider);
  }

  public static BBPOSTransactionListener_Factory create(
      Provider<BBPOSReaderController> readerControllerProvider,
      Provider<MagstripeTransactionListener> magstripeListenerProvider,
      Provider<CombinedKernelInterface> kernelInterfaceProvider,
      Provider<ConfigurationListener> configurationListenerProvider,
      Provider<ReaderStatusListener> readerStatusListenerProvider,
      Provider<Reader> connectedReaderProvider) {
    return new BBPOSTransactionListener_Factory(readerControllerProvider, magstripeListenerProvider, kernelInterfaceProvider, configurationListenerProvider, readerStatusListenerProvider, connectedReaderProvider);
  }

  /**
   * Mirrors the listener constructor: for the first and last arguments, callers pass a Lazy and a
   * Provider instead of resolved objects.
   */
  public static BBPOSTransactionListener newInstance(Lazy<BBPOSReaderController> readerController,
      MagstripeTransactionListener magstripeListener,
      CombinedKernelInterface kernelInterface, ConfigurationListener configurationListener,
      ReaderStatusListener readerStatusListener, Provider<Reader> connectedReaderProvider) {
    return new BBPOSTransactionListener(readerController, magstripeListener, kernelInterface, configurationListener, readerStatusListener, connectedReaderProvider);
  }
}
