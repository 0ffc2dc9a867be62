/*
 * Builds the request messages for the reader and terminal API calls from SDK models and from the
 * application details supplied at construction. Each method reads only its arguments and appInfo,
 * keeps no state, and returns a new request without sending it. Money amounts become a
 * ChargeAmount whose currency code is lowercased under the US locale. Optional values, such as the
 * payment method when confirming and the location when discovering readers, are set only when they
 * are present.
 */
package com.stripe.stripeterminal.internal.common.api

import com.stripe.core.currency.Amount
import com.stripe.proto.api.sdk.ActivateTerminalRequest
import com.stripe.proto.api.sdk.CancelCollectPaymentMethodRequest
import com.stripe.proto.api.sdk.CancelSetupIntentPaymentMethodRequest
import com.stripe.proto.api.sdk.ClearReaderDisplayRequest
import com.stripe.proto.api.sdk.CollectInteracRefundMethodRequest
import com.stripe.proto.api.sdk.CollectPaymentMethodRequest
import com.stripe.proto.api.sdk.CollectSetupIntentPaymentMethodRequest
import com.stripe.proto.api.sdk.ConfirmInteracRefundRequest
import com.stripe.proto.api.sdk.ConfirmPaymentRequest
import com.stripe.proto.api.sdk.ConfirmSetupIntentRequest
import com.stripe.proto.api.sdk.DiscoverReadersRequest
import com.stripe.proto.api.sdk.ResumeCollectPaymentMethodRequest
import com.stripe.proto.api.sdk.SetReaderDisplayRequest
import com.stripe.proto.model.sdk.ChargeAmount
import com.stripe.proto.model.sdk.LineItem
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.proto.model.sdk.PosHardwareInfo
import com.stripe.proto.model.sdk.PosSoftwareInfo
import com.stripe.stripeterminal.external.models.Cart
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.internal.models.ApplicationInformation
import java.util.Locale

/**
 * A factory to create request objects for JackRabbit API calls.
 */
internal class JackRabbitApiRequestFactory(private val appInfo: ApplicationInformation) {

  /**
   * The device UUID, model, OS version and client version come from appInfo. appVersion is sent as
   * both sdk_version and idp_client_version. failIfInUse is passed through unchanged.
   */
  fun activateTerminal(
    posConnectionToken: String,
    failIfInUse: Boolean
  ): ActivateTerminalRequest {
    return ActivateTerminalRequest(
      pos_connection_token = posConnectionToken,
      device_uuid = appInfo.deviceUuid,
      pos_hardware_info = PosHardwareInfo(
        model = appInfo.deviceModel,
      ),
      pos_software_info = PosSoftwareInfo(
        os_version = appInfo.deviceOsVersion,
        sdk_version = appInfo.appVersion,
        idp_client_version = appInfo.appVersion,
        client_version = appInfo.clientVersion,
      ),
      fail_if_in_use = failIfInUse
    )
  }

  /**
   * Lowercasing with Locale.US gives the same result on any device locale, so a currency whose
   * string form is "CAD" is always sent as "cad".
   */
  fun collectInteracRefundMethod(
    amount: Amount,
    chargeId: String
  ): CollectInteracRefundMethodRequest {
    return CollectInteracRefundMethodRequest(
      charge_id = chargeId,
      amount = ChargeAmount(
        value = amount.value,
        currency = amount.currency.toString().lowercase(Locale.US)
      )
    )
  }

  /**
   * Converts the amount the same way as the Interac refund request but sends no charge id.
   */
  fun collectPaymentMethod(
    amount: Amount
  ): CollectPaymentMethodRequest {
    return CollectPaymentMethodRequest(
      amount = ChargeAmount(
        value = amount.value,
        currency = amount.currency.toString().lowercase(Locale.US)
      )
    )
  }

  /**
   * The charge id, application-fee flag and reverse-transfer flag come from refundParams. The
   * reason and payment method are supplied separately by the caller.
   */
  fun confirmInteracRefund(
    refundParams: RefundParameters,
    paymentMethod: PaymentMethod,
    refundReason: String
  ): ConfirmInteracRefundRequest {
    return ConfirmInteracRefundRequest(
      charge_id = refundParams.chargeId,
      refund_reason = refundReason,
      refund_application_fee = refundParams.refundApplicationFee,
      reverse_transfer = refundParams.reverseTransfer,
      payment_method = paymentMethod,
    )
  }

  fun confirmPayment(
    paymentIntent: PaymentIntent
  ): ConfirmPaymentRequest {
    val request = ConfirmPaymentRequest(
      id = paymentIntent.id
    )
    // Copies the request with a payment method only when both paymentMethodData and its
    // ipPaymentMethod are non-null. Otherwise the request carries just the intent id.
    return paymentIntent.paymentMethodData?.ipPaymentMethod?.let { method ->
      request.copy(payment_method = method)
    } ?: request
  }

  fun discoverReaders(
    connectionToken: String,
    location: String?
  ): DiscoverReadersRequest {
    // When location is null, location_id is not set and keeps the message's default value.
    return if (location == null) {
      DiscoverReadersRequest(
        idp_connection_token = connectionToken,
      )
    } else {
      DiscoverReadersRequest(
        idp_connection_token = connectionToken,
        location_id = location,
      )
    }
  }

  /**
   * The type is fixed to "cart". Line items are mapped one for one in list order, so an empty cart
   * gives an empty list. Tax, total and currency are copied as given, without the lowercasing
   * applied to ChargeAmount.
   */
  fun setReaderDisplay(cart: Cart): SetReaderDisplayRequest {
    return SetReaderDisplayRequest(
      type = "cart",
      cart = com.stripe.proto.model.sdk.Cart(
        line_items = cart.lineItems.map { item ->
          LineItem(
            description = item.description,
            quantity = item.quantity,
            amount = item.amount
          )
        },
        tax = cart.tax,
        total = cart.total,
        currency = cart.currency
      )
    )
  }

  /**
   * This and the next two methods return requests with no fields set.
   */
  fun cancelCollectPaymentMethod(): CancelCollectPaymentMethodRequest {
    return CancelCollectPaymentMethodRequest()
  }

  fun cancelSetupIntentPaymentMethod(): CancelSetupIntentPaymentMethodRequest {
    return CancelSetupIntentPaymentMethodRequest()
  }

  fun clearReaderDisplay() = ClearReaderDisplayRequest()

  fun collectSetupIntentPaymentMethod(intentId: String): CollectSetupIntentPaymentMethodRequest {
    return CollectSetupIntentPaymentMethodRequest(
      intent_id = intentId,
    )
  }

  /**
   * Only the setup intent's id is sent.
   */
  fun confirmSetupIntentJackRabbit(
    setupIntent: SetupIntent
  ): ConfirmSetupIntentRequest {
    return ConfirmSetupIntentRequest(
      id = setupIntent.id
    )
  }

  fun resumeCollectPaymentMethod(
    intentId: String
  ): ResumeCollectPaymentMethodRequest {
    return ResumeCollectPaymentMethodRequest(
      intent_id = intentId
    )
  }
}
