/*
 * Builds the crew timekeeping form view model from the application context and the caller's data
 * access.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import com.sollaren.customappbuilder.data.IDataAccess

/**
 * The data access comes from the caller, so each view model created here shares it.
 */
class CrewTimekeepingFormViewModelFactory(private val context: Context,
                                          private val dataAccess: IDataAccess
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * The cast is unchecked because the returned type is fixed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and this always returns CrewTimekeepingFormActivityViewModel.
        return CrewTimekeepingFormActivityViewModel(context.applicationContext, dataAccess) as T
    }
}
