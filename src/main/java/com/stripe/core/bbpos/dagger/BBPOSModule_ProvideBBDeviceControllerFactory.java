/*
 * Builds a BBDeviceController from an Android Context and a BBPOSTransactionListener by passing
 * both to BBPOSModule.provideBBDeviceController, then returning the result as handed back by
 * c_2.c. Each get() pulls a fresh Context and listener from the two held a_2 sources and forwards
 * them to the static provideBBDeviceController.
 */
package com.stripe.core.bbpos.dagger;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSTransactionListener;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBBDeviceController(Context, BBPOSTransactionListener)}. It is
 * instantiated through
 * {@code BBPOSModule_ProvideBBDeviceControllerFactory.create(module, contextProvider,
 * listenerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBBDeviceControllerFactory implements a_2 {
  /**
   * Kept only as the receiver of the provide call; the factory never reads any state from it.
   */
  private final BBPOSModule module;

  private final a_2<Context> contextProvider;

  private final a_2<BBPOSTransactionListener> listenerProvider;

  public BBPOSModule_ProvideBBDeviceControllerFactory(BBPOSModule module,
      a_2<Context> contextProvider, a_2<BBPOSTransactionListener> listenerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public BBDeviceController get() {
    // Java evaluates arguments left to right, so the context source is read before the listener
    // source, and nothing is stored between calls.
    return provideBBDeviceController(module, contextProvider.get(), listenerProvider.get());
  }

  public static BBPOSModule_ProvideBBDeviceControllerFactory create(BBPOSModule module,
      a_2<Context> contextProvider, a_2<BBPOSTransactionListener> listenerProvider) {
    return new BBPOSModule_ProvideBBDeviceControllerFactory(module, contextProvider, listenerProvider);
  }

  public static BBDeviceController provideBBDeviceController(BBPOSModule instance,
      Context context, BBPOSTransactionListener listener) {
    return c_2.c(instance.provideBBDeviceController(context, listener));
  }
}
