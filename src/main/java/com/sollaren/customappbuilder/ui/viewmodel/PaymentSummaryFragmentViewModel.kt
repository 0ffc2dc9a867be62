/*
 * Turns the result of a server payments-setup request into a single observable Status for a
 * payment summary screen. initPaymentSystem runs local location and network checks first, sets
 * SHOW_PROGRESS_DIALOG, then asks cabApiClient for the setup and maps the callback outcome to a
 * terminal status, initialising Stripe only on a usable response. Observers read status;
 * errorMessage carries detail only for HANDSET_API_ERROR, and resetStatus returns the state to
 * IDLE. Clearing the view model cancels requests under the same tag string the fetch used.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollaren.customappbuilder.models.PaymentsSetupResponse
import com.sollaren.customappbuilder.stripe.StripeManager
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import org.slf4j.LoggerFactory

class PaymentSummaryFragmentViewModel(
    private val context: Context,
    private val stripeManager: StripeManager,
    private val cabApiClient: ICabApiClient,
    private val locationManager: LocationManager?,
    private val networkMonitor: NetworkMonitor
) : ViewModel() {

    companion object {
        private val log = LoggerFactory.getLogger(PaymentSummaryFragmentViewModel::class.java)
    }

    /**
     * IDLE is the resting state and SHOW_PROGRESS_DIALOG marks a request in flight; each remaining
     * value is an outcome that initPaymentSystem ends on.
     */
    enum class Status {
        IDLE,
        SUCCESS,
        LOCATION_NOT_ENABLED,
        LOCATION_PERMISSION_NOT_GRANTED,
        PAYMENTS_NOT_ENABLED,
        STRIPE_ACCOUNT_NOT_VALID,
        HANDSET_API_ERROR,
        NETWORK_CONNECTION_NOT_AVAILABLE,
        ERROR_FETCHING_ACCOUNT_INFO,
        SHOW_PROGRESS_DIALOG
    }

    /**
     * Written with setValue, which LiveData only accepts on the main thread, so every assignment
     * here has to run on that thread.
     */
    private val mutableStatus = MutableLiveData<Status>()
    val status: LiveData<Status> = mutableStatus
    /**
     * Set only in the HANDSET_API_ERROR branch and never cleared by resetStatus, so it can still
     * hold an earlier error's text.
     */
    var errorMessage: String = ""

    init {
        resetStatus()
    }

    fun initPaymentSystem() {
        log.debug( "initPaymentSystem(): Enter")
        // Checks run in a fixed order and the first failure wins: with permission granted, GPS off
        // and no network, the result is LOCATION_NOT_ENABLED, not
        // NETWORK_CONNECTION_NOT_AVAILABLE.
        if ((context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            log.error("initPaymentSystem(): Fine location permission not granted")
            mutableStatus.value = Status.LOCATION_PERMISSION_NOT_GRANTED
            return
        }
        // A null locationManager makes the safe call yield null, which is not true, so it is
        // treated as GPS disabled.
        if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) != true) {
            log.error("initPaymentSystem(): GPS location provider not enabled")
            mutableStatus.value = Status.LOCATION_NOT_ENABLED
            return
        }
        if (!networkMonitor.isNetworkDataAvailable()) {
            log.error("initPaymentSystem(): Network connection not available")
            mutableStatus.value = Status.NETWORK_CONNECTION_NOT_AVAILABLE
            return
        }
        // Set before the request so the screen can show progress until a callback replaces it with
        // an outcome.
        mutableStatus.value = Status.SHOW_PROGRESS_DIALOG
        // fetch the payments setup from the server
        cabApiClient.getPaymentsSetup("PaymentSummaryFragmentViewModel", object : RequestListener {

            override fun onRequestProgress(message: String?) {
            }

            override fun onRequestError(error: TransportError?) {
                // A null error sets no status, so status stays at SHOW_PROGRESS_DIALOG.
                error?.let {
                    when {
                        it.isMobilePaymentsFeatureNotEnabled -> {
                            mutableStatus.value = Status.PAYMENTS_NOT_ENABLED
                        }
                        it.isStripAccountIdIsEmpty -> {
                            mutableStatus.value = Status.STRIPE_ACCOUNT_NOT_VALID
                        }
                        else -> {
                            errorMessage = it.toString()
                            mutableStatus.value = Status.HANDSET_API_ERROR
                        }
                    }
                }
            }

            override fun onRequestSuccess(dataModel: Any?) {
                if (dataModel is PaymentsSetupResponse) {
                    // A provider of 0 means payments are off; any other value also needs
                    // stripeParameters with a non-empty key and account id, and when either is
                    // empty or the parameters are null the result is STRIPE_ACCOUNT_NOT_VALID.
                    if (dataModel.paymentsProvider != 0) {
                        dataModel.stripeParameters?.let {
                            if (it.publishableApiKey.isNotEmpty() && it.accountId.isNotEmpty()) {
                                stripeManager.initStripe(context, it.publishableApiKey, it.accountId)
                                mutableStatus.value = Status.SUCCESS
                            } else {
                                mutableStatus.value = Status.STRIPE_ACCOUNT_NOT_VALID
                            }
                        } ?: run {
                            mutableStatus.value = Status.STRIPE_ACCOUNT_NOT_VALID
                        }
                    } else {
                        mutableStatus.value = Status.PAYMENTS_NOT_ENABLED
                    }
                } else {
                    log.error("initPaymentSystem(): Payment setup response error")
                    mutableStatus.value = Status.ERROR_FETCHING_ACCOUNT_INFO
                }
            }
        })
    }

    /**
     * The tag passed to cancelAll is the same string used in getPaymentsSetup, so this targets the
     * setup request issued by this view model.
     */
    override fun onCleared() {
        super.onCleared()
        TransportManager.getInstance().cabApiClient.cancelAll("PaymentSummaryFragmentViewModel")
    }

    /**
     * Also called from init so that new observers first see IDLE and not a stale outcome.
     */
    fun resetStatus() {
        mutableStatus.value = Status.IDLE
    }
}
