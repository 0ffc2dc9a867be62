/*
 * Produces the BBDeviceController used for payment collection by passing a Context and a
 * BBPOSPaymentCollectionListener to BBPOSModule.provideBBDeviceControllerPaymentCollection. The
 * module's result is passed through c_2.c before it is returned. It has the same shape as the
 * BBDeviceController factory that takes a BBPOSTransactionListener, and only the listener type and
 * the module method differ. The two routes therefore reach different module methods while
 * returning the same type.
 */
package com.stripe.core.bbpos.dagger;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.BBPOSPaymentCollectionListener;

import m1.c_2;

import y1.a_2;

/**
 * This class contains all dagger generated code from
 * {@link BBPOSModule#provideBBDeviceControllerPaymentCollection(Context, BBPOSPaymentCollectionListener)}.
 * It is instantiated through
 * {@code BBPOSModule_ProvideBBDeviceControllerPaymentCollectionFactory.create(module,
 * contextProvider, listenerProvider)}.
 */
@SuppressWarnings("rawtypes")
public final class BBPOSModule_ProvideBBDeviceControllerPaymentCollectionFactory implements a_2 {
  private final BBPOSModule module;

  private final a_2<Context> contextProvider;

  /**
   * Must supply a BBPOSPaymentCollectionListener, not a BBPOSTransactionListener; the listener
   * type is what separates this route from the other BBDeviceController factory.
   */
  private final a_2<BBPOSPaymentCollectionListener> listenerProvider;

  public BBPOSModule_ProvideBBDeviceControllerPaymentCollectionFactory(BBPOSModule module,
      a_2<Context> contextProvider, a_2<BBPOSPaymentCollectionListener> listenerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public BBDeviceController get() {
    // Both sources are read on every call, the context first.
    return provideBBDeviceControllerPaymentCollection(module, contextProvider.get(), listenerProvider.get());
  }

  public static BBPOSModule_ProvideBBDeviceControllerPaymentCollectionFactory create(
      BBPOSModule module, a_2<Context> contextProvider,
      a_2<BBPOSPaymentCollectionListener> listenerProvider) {
    return new BBPOSModule_ProvideBBDeviceControllerPaymentCollectionFactory(module, contextProvider, listenerProvider);
  }

  public static BBDeviceController provideBBDeviceControllerPaymentCollection(BBPOSModule instance,
      Context context, BBPOSPaymentCollectionListener listener) {
    return c_2.c(instance.provideBBDeviceControllerPaymentCollection(context, listener));
  }
}
