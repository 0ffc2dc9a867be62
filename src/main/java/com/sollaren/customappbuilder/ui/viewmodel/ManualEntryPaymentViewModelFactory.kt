/*
 * Builds the manual entry payment view model from the application context, the shared
 * StripeManager and the DataAccess singleton, whatever class is asked for.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import com.sollaren.customappbuilder.data.DataAccess

class ManualEntryPaymentViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and this always returns ManualEntryPaymentFragmentViewModel.
        val appContext = context.applicationContext
        // The application context goes to both the view model and the StripeManager, so neither
        // keeps the activity.
        return ManualEntryPaymentFragmentViewModel(appContext, StripeManagerProvider.getInstance(appContext), DataAccess.getInstance()) as T
    }
}
