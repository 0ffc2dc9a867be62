/*
 * Declares what a remote reader controller offers: activation, discovery, connection, intent
 * creation and confirmation, payment-method collection, Interac refunds and cart display.
 * Synchronous calls return their results directly and declare TerminalException for Java callers.
 * The collection methods instead take an onSuccess callback for PaymentMethodData and a nullable
 * onFailure for a TerminalException. The three cancel methods declare no exception.
 */
package com.stripe.stripeterminal.internal.common

import com.stripe.core.currency.Amount
import com.stripe.proto.api.sdk.ActivateTerminalResponse
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.models.Cart
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.Refund
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.SetupIntentParameters
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.models.PaymentMethodData

internal interface RemoteReaderController {
  /**
   * Takes the reader, a connection token and the connection configuration, and returns the raw
   * ActivateTerminalResponse proto rather than a mapped model.
   */
  @Throws(TerminalException::class)
  fun activateReader(
    reader: Reader,
    connectionToken: String,
    connectionConfiguration: ConnectionConfiguration
  ): ActivateTerminalResponse

  @Throws(TerminalException::class)
  fun discoverReaders(connectionToken: String, location: String): List<Reader>

  /**
   * Takes a no-argument callback instead of returning a value.
   */
  @Throws(TerminalException::class)
  fun connectReader(callback: () -> Unit)

  @Throws(TerminalException::class)
  fun disconnectReader()

  @Throws(TerminalException::class)
  fun createPaymentIntent(paymentIntentParameters: PaymentIntentParameters): PaymentIntent

  @Throws(TerminalException::class)
  fun createSetupIntent(setupIntentParameters: SetupIntentParameters): SetupIntent

  @Throws(TerminalException::class)
  fun confirmPayment(paymentIntent: PaymentIntent): PaymentIntent

  @Throws(TerminalException::class)
  fun confirmSetupIntent(setupIntent: SetupIntent): SetupIntent

  /**
   * Needs the PaymentMethod proto and a reason string in addition to the refund parameters.
   */
  @Throws(TerminalException::class)
  fun confirmInteracRefund(
    refundParams: RefundParameters,
    paymentMethod: PaymentMethod,
    reason: String
  ): Refund

  /**
   * onFailure is nullable, so callers may pass no failure callback.
   */
  @Throws(TerminalException::class)
  fun startPaymentCollection(
    amount: Amount,
    onSuccess: (PaymentMethodData) -> Unit,
    onFailure: ((TerminalException) -> Unit)?
  )

  /**
   * Has the same callback shape as startPaymentCollection, plus the id of the charge being
   * refunded.
   */
  @Throws(TerminalException::class)
  fun startInteracRefund(
    amount: Amount,
    chargeId: String,
    onSuccess: (PaymentMethodData) -> Unit,
    onFailure: ((TerminalException) -> Unit)?
  )

  /**
   * Identifies the setup intent by id and takes no amount, which matches the zero amount in
   * PaymentMethodCollectionType.SetupIntent.
   */
  @Throws(TerminalException::class)
  fun startSetupIntentPaymentCollection(
    intentId: String,
    onSuccess: (PaymentMethodData) -> Unit,
    onFailure: ((TerminalException) -> Unit)?
  )

  /**
   * Resumes collection by intent id with the same callback pair as the start methods.
   */
  @Throws(TerminalException::class)
  fun resumeCollectPaymentMethod(
    intentId: String,
    onSuccess: (PaymentMethodData) -> Unit,
    onFailure: ((TerminalException) -> Unit)?
  )

  fun cancelCollectPaymentMethod()

  @Throws(TerminalException::class)
  fun finishConfirmPayment()

  fun cancelCollectSetupIntentPaymentMethod()

  fun cancelCollectInteracRefundMethod()

  @Throws(TerminalException::class)
  fun setReaderDisplay(cart: Cart)

  @Throws(TerminalException::class)
  fun clearReaderDisplay()
}
