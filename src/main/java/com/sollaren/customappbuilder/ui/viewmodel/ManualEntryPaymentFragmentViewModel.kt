/*
 * Runs a manual card payment and reports its progress to the UI as a Status and a display message,
 * both held in LiveData. startPayment sets PROCESSING_PAYMENT right away, then sets
 * PAYMENT_PAST_CANCEL inside a coroutine before calling the Stripe manager. That call receives any
 * saved payment intent and a callback that stores updated intent info. processPaymentResults
 * handles the result that arrives later with a request code and Intent, and sets
 * PAYMENT_SUCCESSFUL or PAYMENT_FAILED. The processing flag is set when a payment starts and
 * cleared on each caught failure, and callers read it through isProcessing.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.PaymentIntentInfo
import com.sollaren.customappbuilder.stripe.StripeManager
import com.att.workforcemanager.R
import com.stripe.android.exception.StripeException
import com.stripe.android.view.CardInputWidget
import java.io.IOException
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class ManualEntryPaymentFragmentViewModel(private val context: Context,
                                          private val stripeManager: StripeManager,
                                          private val dataAccess: IDataAccess
) : ViewModel() {

    /**
     * These are the observed states of one payment attempt. PAYMENT_PAST_CANCEL is set just before
     * the Stripe call begins.
     */
    enum class Status {
        IDLE,
        PROCESSING_PAYMENT,
        PAYMENT_PAST_CANCEL,
        PAYMENT_SUCCESSFUL,
        PAYMENT_FAILED
    }

    private val _status = MutableLiveData<Status>()
    val status: LiveData<Status> = _status

    private val _message = MutableLiveData<String>()
    val message: LiveData<String> = _message

    private var processing = false

    /**
     * Holds the id returned by startCardNotPresentPayment. It stays 0 until a start call returns,
     * and it is public so callers can read or overwrite it.
     */
    var paymentId = 0L

    /**
     * Observers get IDLE and an empty message from construction onward, so the first status they
     * see is never null.
     */
    init {
        resetState()
    }

    fun resetState() {
        _status.value = Status.IDLE
        _message.value = ""
    }

    fun setProcessing(processing: Boolean) {
        this.processing = processing
    }

    fun isProcessing(): Boolean = processing

    fun processPaymentResults(requestCode: Int, data: Intent?) {
        logger.debug("processPaymentResults(): Enter")
        viewModelScope.launch {
            try {
                stripeManager.processPaymentResult(requestCode, data)
                logger.debug("processPaymentResults(): Successful")
                _status.value = Status.PAYMENT_SUCCESSFUL
                _message.value = context.getString(R.string.payment_successful)
            } catch (e: StripeException) {
                logger.error("processPaymentResults(): ", e)
                _status.value = Status.PAYMENT_FAILED
                // stripeError can be null, so the format argument can be null, and string
                // formatting renders that as the text "null".
                _message.value = context.getString(R.string.payment_failed2, e.stripeError?.message)
                setProcessing(false)
            }
            catch (e: IllegalStateException){
                logger.error("processPaymentResults(): ", e)
                _status.value = Status.PAYMENT_FAILED
                _message.value = context.getString(R.string.payment_failed2, e.message)
                setProcessing(false)
            }
        }
    }

    fun startPayment(amount: Int,
                     currencyCode: String,
                     entityType: Int,
                     entityId: Long,
                     receiptEmail: String?,
                     fragment: Fragment,
                     cardInputWidget: CardInputWidget) {
        logger.debug("startPayment(): Enter")
        _status.value = Status.PROCESSING_PAYMENT
        _message.value = context.getString(R.string.processing_payment)
        viewModelScope.launch {
            try {
                // This replaces PROCESSING_PAYMENT before the Stripe call starts. Both values are
                // set on the main thread, in this order.
                _status.value = Status.PAYMENT_PAST_CANCEL
                setProcessing(true)
                val paymentIntentInfo = dataAccess.paymentIntentInfo
                // The callback persists the intent so an interrupted payment can be resumed
                paymentId = stripeManager.startCardNotPresentPayment(
                    amount,
                    currencyCode,
                    entityType,
                    entityId,
                    receiptEmail,
                    fragment,
                    cardInputWidget,
                    paymentIntentInfo
                ) { info: PaymentIntentInfo? -> dataAccess.savePaymentIntentInfo(info) }
                logger.debug("startPayment(): Payment successful")
                // The stored intent is cleared only after a normal return. On the caught failures
                // it is left as the callback last saved it.
                dataAccess.savePaymentIntentInfo(null)
            }
            catch (e: IllegalArgumentException) {
                logger.error("startPayment(): ", e)
                _status.value = Status.PAYMENT_FAILED
                _message.value = context.getString(R.string.card_details_missing)
                setProcessing(false)
            }
            catch (e: IOException) {
                logger.error("startPayment(): ", e)
                _status.value = Status.PAYMENT_FAILED
                _message.value = context.getString(R.string.payment_failed2, e.message)
                setProcessing(false)
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ManualEntryPaymentFragmentViewModel::class.java)
    }
}
