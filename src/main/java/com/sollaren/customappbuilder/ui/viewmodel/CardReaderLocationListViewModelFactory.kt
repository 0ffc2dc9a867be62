/*
 * Builds the card reader location list view model from the application context and the shared
 * StripeManager, whatever class is asked for.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context

class CardReaderLocationListViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and this always returns CardReaderLocationListFragmentViewModel.
        val appContext = context.applicationContext
        // StripeManagerProvider hands out the one StripeManager, creating it on its first call.
        return CardReaderLocationListFragmentViewModel(appContext, StripeManagerProvider.getInstance(appContext)) as T
    }
}
