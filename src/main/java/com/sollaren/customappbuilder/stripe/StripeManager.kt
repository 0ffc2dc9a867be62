/*
 * Runs card payments through Stripe in two ways: card-not-present confirmation through the Stripe
 * Android SDK using details typed into a CardInputWidget, and card-present collection on a reader
 * through Stripe Terminal. Both paths first get a payment intent from the backend through
 * ICabApiClient, reusing or updating a saved one where possible, and pass it to the caller's save
 * callback before charging. Callback-based SDK and backend calls become suspend functions:
 * suspendCoroutine plus small listener classes that either resume or fail the continuation.
 * initStripe must run before the card-not-present path or processPaymentResult, and initTerminal
 * before the card-present path.
 */
package com.sollaren.customappbuilder.stripe

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.sollaren.customappbuilder.models.PaymentIntentInfo
import com.sollaren.customappbuilder.models.PaymentsStripeIntentResponse
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.att.workforcemanager.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.CardInputWidget
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

import java.io.IOException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import org.slf4j.LoggerFactory

class StripeManager(
    private val context: Context,
    val readerManager: ReaderManager?,
    private val cabApiClient: ICabApiClient
) {

    /**
     * Set only by initStripe; startCardNotPresentPayment and processPaymentResult throw
     * UninitializedPropertyAccessException if that was never called.
     */
    private lateinit var stripe: Stripe

    // Pending collect-payment-method operation, cleared once it completes
    private var cancelable: Cancelable? = null

    companion object {
        private val log = LoggerFactory.getLogger(StripeManager::class.java)
    }

    /**
     * Both the global PaymentConfiguration and the Stripe instance get the application context
     * rather than the passed context, so neither holds on to an activity.
     */
    fun initStripe(context: Context, publishableKey: String, accountId: String) {
        PaymentConfiguration.init(context.applicationContext, publishableKey, accountId)
        stripe = Stripe(
            context.applicationContext,
            publishableKey,
            accountId,
            BuildConfigUtils.isCabInternal()
        )
    }

    /**
     * Terminal is a process-wide singleton, so the isInitialized check makes repeat calls
     * harmless; readerManager!! throws only when Terminal is not yet initialized and no
     * ReaderManager was supplied.
     */
    fun initTerminal() {
        log.debug("initTerminal(): Enter")
        if (!Terminal.isInitialized()) {
            val tokenProvider = ConnectionTokenProvider(cabApiClient)
            val logLevel =
                if (BuildConfigUtils.isCabInternal()) LogLevel.VERBOSE else LogLevel.NONE
            Terminal.initTerminal(context, logLevel, tokenProvider, readerManager!!)
        } else {
            log.debug("initTerminal(): Already initialized")
        }
    }

    fun cancelPaymentOperation() {
        log.debug("cancelPaymentOperation(): Enter")
        // Every backend request in this class is tagged with javaClass.simpleName, so this call
        // targets the create, update and capture requests started here.
        cabApiClient.cancelAll(javaClass.simpleName)

        cancelable?.let {
            if (!it.isCompleted) {
                it.cancel(object : Callback {
                    override fun onSuccess() {
                        log.debug("cancelPaymentOperation(): Cancelled payment operation")
                    }

                    override fun onFailure(e: TerminalException) {
                        log.error("cancelPaymentOperation(): ", e)
                    }
                })
            } else {
                log.debug("cancelPaymentOperation(): Already completed")
            }
        }
        // Cleared whether or not cancel was requested, so a later call never acts on a stale
        // operation.
        cancelable = null
    }

    /**
     * Returns the backend payment id as soon as confirmation is launched; the outcome is only
     * known later, when processPaymentResult reads the result Intent.
     */
    suspend fun startCardNotPresentPayment(
        amount: Int,
        currencyCode: String,
        entityType: Int,
        entityId: Long,
        receiptEmail: String?,
        fragment: Fragment,
        cardInputWidget: CardInputWidget,
        savedPaymentIntentInfo: PaymentIntentInfo?,
        savePaymentIntentInfoCallback: (PaymentIntentInfo?) -> Unit
    ): Long {
        // Amounts and entity ids reach the log only on internal builds; other builds log a bare
        // entry line.
        if (BuildConfigUtils.isCabInternal()) {
            log.debug(
                "startCardNotPresentPayment(): " +
                    "Enter, amount=$amount, currencyCode=$currencyCode, " +
                    "entityType=$entityType, entityId=$entityId"
            )
        } else {
            log.debug("startCardNotPresentPayment(): Enter")
        }

        // Card input is checked before any backend call, so incomplete card details never create a
        // payment intent.
        val paymentMethodCreateParams =
            cardInputWidget.paymentMethodCreateParams ?:
            throw IllegalArgumentException("Card details missing")
        val paymentsResponse = createPaymentIntent(
            amount, currencyCode, false, entityType, entityId, receiptEmail,
            savedPaymentIntentInfo
        )
        // Saved before confirming so a retry can pass it back as savedPaymentIntentInfo and reuse
        // the intent, with cardPresent recorded as false.
        savePaymentIntentInfoCallback(
            PaymentIntentInfo(
                paymentsResponse, amount, currencyCode, receiptEmail, false
            )
        )

        val confirmParams = ConfirmPaymentIntentParams
            .createWithPaymentMethodCreateParams(
                paymentMethodCreateParams, paymentsResponse.clientSecret
            )
        stripe.confirmPayment(fragment, confirmParams)
        return paymentsResponse.paymentId
    }

    /**
     * Steps run strictly in order: get an intent from the backend, save it, load it into Terminal
     * by client secret, collect the card on the reader, call beforeProcessPaymentCallback,
     * process, then capture on the backend. Any failure throws out of this function and skips the
     * remaining steps.
     */
    suspend fun startCardPresentPayment(
        amount: Int,
        currencyCode: String,
        entityType: Int,
        entityId: Long,
        receiptEmail: String?,
        savedPaymentIntentInfo: PaymentIntentInfo?,
        savePaymentIntentInfoCallback: (PaymentIntentInfo?) -> Unit,
        beforeProcessPaymentCallback: () -> Unit
    ): Long {
        if (BuildConfigUtils.isCabInternal()) {
            log.debug("startCardPresentPayment(): Enter, amount=$amount, currencyCode=$currencyCode")
        } else {
            log.debug("startCardPresentPayment(): Enter")
        }
        val paymentsResponse = createPaymentIntent(
            amount, currencyCode, true, entityType, entityId, receiptEmail,
            savedPaymentIntentInfo
        )
        savePaymentIntentInfoCallback(
            PaymentIntentInfo(paymentsResponse, amount, currencyCode, receiptEmail, true)
        )

        val retrievedPaymentIntent = retrievePaymentIntent(paymentsResponse.clientSecret)
        val paymentIntent = collectPaymentMethod(retrievedPaymentIntent)
        // Runs only after a card has been collected and before processPayment charges it.
        beforeProcessPaymentCallback()
        processPayment(paymentIntent)
        // The Boolean result is ignored; CaptureListener either resumes with true or throws, so
        // reaching the return means capture succeeded.
        capturePaymentIntent(paymentsResponse.paymentId)
        return paymentsResponse.paymentId
    }

    /**
     * Precedence: an API error message wins, then a CANCELED code maps to the remove_card_2
     * string, otherwise the exception's own message. Example: a canceled collection with no
     * apiError yields remove_card_2.
     */
    fun toErrorMessage(e: TerminalException): String {
        if (e.apiError != null) {
            return e.apiError?.message ?: e.errorMessage
        } else if (e.errorCode == TerminalException.TerminalErrorCode.CANCELED) {
            return context.getString(R.string.remove_card_2)
        }
        return e.errorMessage
    }

    /**
     * Chooses among three cases. No saved info, or saved info whose cardPresent differs (saved
     * true, requested false), creates a new intent. Saved info in the same mode where
     * valuesUpdated reports a change sends an update and then returns the saved response.
     * Unchanged saved info returns at once with no network call. A null receiptEmail is sent as an
     * empty string on update but as null on create.
     */
    suspend fun createPaymentIntent(
        amount: Int,
        currencyCode: String,
        cardPresent: Boolean,
        entityType: Int,
        entityId: Long,
        receiptEmail: String?,
        savedPaymentIntentInfo: PaymentIntentInfo?
    ): PaymentsStripeIntentResponse {
        if (BuildConfigUtils.isCabInternal()) {
            log.debug(
                "createPaymentIntent(): " +
                    "Enter, amount=$amount, currencyCode=$currencyCode, " +
                    "cardPresent=$cardPresent, entityType=$entityType, entityId=$entityId"
            )
        } else {
            log.debug("createPaymentIntent(): Enter")
        }

        // The continuation is resumed exactly once, either directly or by one of the listeners.
        return suspendCoroutine {
            var cardPresentChanged = false
            if (savedPaymentIntentInfo != null && savedPaymentIntentInfo.cardPresent != cardPresent) {
                cardPresentChanged = true
            }
            if (savedPaymentIntentInfo != null && !cardPresentChanged) {
                if (savedPaymentIntentInfo.valuesUpdated(amount, currencyCode, receiptEmail)) {
                    cabApiClient.updateStripePaymentIntent(
                        savedPaymentIntentInfo.paymentsStripeIntentResponse.paymentId,
                        amount, currencyCode, receiptEmail ?: "", javaClass.simpleName,
                        UpdateIntentListener(it, savedPaymentIntentInfo)
                    )
                } else {
                    it.resume(savedPaymentIntentInfo.paymentsStripeIntentResponse)
                }
            } else {
                if (cardPresentChanged) {
                    log.warn("createPaymentIntent(): Card present changed - can't use previous payment intent")
                }
                cabApiClient.createStripePaymentIntent(
                    amount, currencyCode, cardPresent, entityType, entityId, receiptEmail,
                    javaClass.simpleName, CreateIntentListener(it)
                )
            }
        }
    }

    /**
     * On success, resumes with the saved response and ignores the returned data, so paymentId and
     * clientSecret stay as they were.
     */
    class UpdateIntentListener(
        private val continuation: Continuation<PaymentsStripeIntentResponse>,
        private val info: PaymentIntentInfo) : RequestListener {
        override fun onRequestError(error: TransportError?) {
            // A null TransportError gives an IOException with a null message.
            continuation.resumeWithException(IOException(error?.toString()))
        }
        override fun onRequestProgress(message: String?) {}
        override fun onRequestSuccess(data: Any?) {
            continuation.resume(info.paymentsStripeIntentResponse)
        }
    }

    /**
     * Any success payload that is null or not a PaymentsStripeIntentResponse is turned into an
     * IOException rather than a result.
     */
    class CreateIntentListener(
        private val continuation: Continuation<PaymentsStripeIntentResponse>
    ) : RequestListener {
        override fun onRequestSuccess(data: Any?) {
            val paymentsResponse = data as? PaymentsStripeIntentResponse
            if (paymentsResponse != null) {
                continuation.resume(paymentsResponse)
            } else {
                continuation.resumeWithException(
                    IOException("Payment intent response is null or empty")
                )
            }
        }
        override fun onRequestError(error: TransportError?) {
            continuation.resumeWithException(IOException(error?.toString()))
        }
        override fun onRequestProgress(message: String?) {}
    }

    /**
     * Terminal needs its own PaymentIntent object, fetched by client secret, before it can collect
     * a card against it.
     */
    private suspend fun retrievePaymentIntent(clientSecret: String): PaymentIntent {
        log.debug("retrievePaymentIntent(): Enter")
        val paymentIntent = suspendCoroutine<PaymentIntent> {
            Terminal.getInstance().retrievePaymentIntent(clientSecret, RetrieveIntentCallback(it))
        }
        if (BuildConfigUtils.isCabInternal()) {
            log.debug("retrievePaymentIntent(): paymentIntent=$paymentIntent")
        } else {
            log.debug("retrievePaymentIntent(): Leave")
        }
        return paymentIntent
    }
    /**
     * Bridges Terminal's retrieve callback to the suspended caller; a TerminalException is
     * rethrown unchanged so toErrorMessage can read it.
     */
    class RetrieveIntentCallback(
        private val continuation: Continuation<PaymentIntent>
    ) : PaymentIntentCallback {
        override fun onFailure(e: TerminalException) {
            continuation.resumeWithException(e)
        }
        override fun onSuccess(paymentIntent: PaymentIntent) {
            continuation.resume(paymentIntent)
        }
    }

    /**
     * Keeps the returned Cancelable in the shared field so cancelPaymentOperation can stop a
     * collection still waiting on the reader; both callbacks clear it once collection ends.
     */
    private suspend fun collectPaymentMethod(
        retrievedPaymentIntent: PaymentIntent
    ): PaymentIntent {
        log.debug("collectPaymentMethod(): Enter")
        val paymentIntent = suspendCoroutine<PaymentIntent> {
            cancelable = Terminal.getInstance().collectPaymentMethod(
                retrievedPaymentIntent,
                object : PaymentIntentCallback {
                    override fun onFailure(e: TerminalException) {
                        cancelable = null
                        it.resumeWithException(e)
                    }
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        cancelable = null
                        it.resume(paymentIntent)
                    }
                }
            )
        }
        if (BuildConfigUtils.isCabInternal()) {
            log.debug("collectPaymentMethod(): paymentIntent=$paymentIntent")
        } else {
            log.debug("collectPaymentMethod(): Leave")
        }
        return paymentIntent
    }

    /**
     * Returns the Stripe intent id; startCardPresentPayment discards it and captures by the
     * backend paymentId instead.
     */
    private suspend fun processPayment(paymentIntent: PaymentIntent): String {
        log.debug("processPayment(): Enter")
        val paymentIntentId = suspendCoroutine<String> {
            Terminal.getInstance().processPayment(
                paymentIntent,
                object : PaymentIntentCallback {
                    override fun onFailure(e: TerminalException) {
                        it.resumeWithException(e)
                    }

                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        it.resume(paymentIntent.id)
                    }
                }
            )
        }
        if (BuildConfigUtils.isCabInternal()) {
            log.debug("processPayment(): paymentIntentId=$paymentIntentId")
        } else {
            log.debug("processPayment(): Leave")
        }
        return paymentIntentId
    }

    /**
     * Capture happens on the backend, identified by the backend payment id rather than the Stripe
     * intent.
     */
    private suspend fun capturePaymentIntent(paymentId: Long): Boolean {
        log.debug("capturePaymentIntent(): Enter")
        val captured = suspendCoroutine<Boolean> {
            cabApiClient.captureStripePaymentIntent(
                paymentId, javaClass.simpleName, CaptureListener(it)
            )
        }
        if (captured) {
            log.debug("capturePaymentIntent(): Payment completed successfully")
        }
        return captured
    }
    /**
     * Never resumes with false: success gives true, and any error becomes an IOException.
     */
    class CaptureListener(private val continuation: Continuation<Boolean>) : RequestListener {
        override fun onRequestSuccess(data: Any?) {
            continuation.resume(true)
        }
        override fun onRequestError(error: TransportError?) {
            continuation.resumeWithException(IOException(error?.toString()))
        }
        override fun onRequestProgress(message: String?) {}
    }

    /**
     * onPaymentResult returns false when requestCode and data do not belong to a payment
     * confirmation; the coroutine then fails at once. Otherwise ProcessResultCallback resumes it
     * later.
     */
    suspend fun processPaymentResult(requestCode: Int, data: Intent?): Boolean {
        log.debug("processPaymentResult(): Enter")
        return suspendCoroutine {
            if (!stripe.onPaymentResult(
                requestCode, data, ProcessResultCallback(it)
            )
            ) {
                it.resumeWithException(IllegalStateException("Not a Stripe payment intent"))
            }
        }
    }
    /**
     * Only status Succeeded resumes with true; every other status throws an IllegalStateException
     * carrying lastPaymentError's message, which may be null, so callers never see false.
     */
    class ProcessResultCallback(
        private val continuation: Continuation<Boolean>
    ) : ApiResultCallback<PaymentIntentResult> {
        override fun onSuccess(result: PaymentIntentResult) {
            val paymentIntent = result.intent
            if (paymentIntent.status == StripeIntent.Status.Succeeded) {
                log.debug("processPaymentResult(): Payment completed successfully")
                continuation.resume(true)
            } else {
                continuation.resumeWithException(
                    IllegalStateException(paymentIntent.lastPaymentError?.message)
                )
            }
        }
        override fun onError(e: Exception) {
            continuation.resumeWithException(e)
        }
    }
}
