/*
 * Creates a new BBPOSPaymentCollectionListener on each get(). The configuration listener, the
 * status listener and the health logger builder are fetched through get() at that moment. The
 * payment event receiver's a_2 field is instead passed to b.a, and the result, typed c1.a_2, is
 * what the listener receives, so this factory never calls get() on that field.
 */
package com.stripe.core.bbpos;

import com.stripe.core.hardware.emv.ConfigurationListener;
import com.stripe.core.hardware.paymentcollection.PaymentEventReceiver;
import com.stripe.core.hardware.status.ReaderStatusListener;
import com.stripe.core.logging.HealthLoggerBuilder;

import m1.b;

import y1.a_2;

public final class BBPOSPaymentCollectionListener_Factory implements a_2<BBPOSPaymentCollectionListener> {
  private final a_2<PaymentEventReceiver> paymentEventReceiverProvider;

  private final a_2<ConfigurationListener> configurationListenerProvider;

  private final a_2<ReaderStatusListener> readerStatusListenerProvider;

  private final a_2<HealthLoggerBuilder> healthLoggerBuilderProvider;

  public BBPOSPaymentCollectionListener_Factory(
      a_2<PaymentEventReceiver> paymentEventReceiverProvider,
      a_2<ConfigurationListener> configurationListenerProvider,
      a_2<ReaderStatusListener> readerStatusListenerProvider,
      a_2<HealthLoggerBuilder> healthLoggerBuilderProvider) {
    this.paymentEventReceiverProvider = paymentEventReceiverProvider;
    this.configurationListenerProvider = configurationListenerProvider;
    this.readerStatusListenerProvider = readerStatusListenerProvider;
    this.healthLoggerBuilderProvider = healthLoggerBuilderProvider;
  }

  @Override
  public BBPOSPaymentCollectionListener get() {
    // b.a is applied to the field itself; paymentEventReceiverProvider.get() is never called here.
    return newInstance(b.a(paymentEventReceiverProvider), configurationListenerProvider.get(), readerStatusListenerProvider.get(), healthLoggerBuilderProvider.get());
  }

  public static BBPOSPaymentCollectionListener_Factory create(
      a_2<PaymentEventReceiver> paymentEventReceiverProvider,
      a_2<ConfigurationListener> configurationListenerProvider,
      a_2<ReaderStatusListener> readerStatusListenerProvider,
      a_2<HealthLoggerBuilder> healthLoggerBuilderProvider) {
    return new BBPOSPaymentCollectionListener_Factory(paymentEventReceiverProvider, configurationListenerProvider, readerStatusListenerProvider, healthLoggerBuilderProvider);
  }

  /**
   * Takes the receiver as a c1.a_2 rather than a PaymentEventReceiver, matching what get() passes
   * from b.a.
   */
  public static BBPOSPaymentCollectionListener newInstance(
      c1.a_2<PaymentEventReceiver> paymentEventReceiver,
      ConfigurationListener configurationListener, ReaderStatusListener readerStatusListener,
      HealthLoggerBuilder healthLoggerBuilder) {
    return new BBPOSPaymentCollectionListener(paymentEventReceiver, configurationListener, readerStatusListener, healthLoggerBuilder);
  }
}
