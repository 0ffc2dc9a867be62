/*
 * Builds the payment summary view model from the application context, the shared StripeManager,
 * the transport API client, the location service and the network monitor, whatever class is asked
 * for.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import android.location.LocationManager
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.NetworkMonitor

class PaymentSummaryViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and this always returns PaymentSummaryFragmentViewModel.
        val appContext = context.applicationContext
        // The location service cast is nullable, so null is passed on when the service is missing.
        // The API client is the same TransportManager client that StripeManagerProvider uses.
        return PaymentSummaryFragmentViewModel(appContext, StripeManagerProvider.getInstance(appContext),
            TransportManager.getInstance().cabApiClient,
            appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?,
            NetworkMonitor.getInstance()) as T
    }
}
