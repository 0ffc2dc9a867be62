/*
 * Builds the order read view model from the application context and the caller's data access,
 * field formatter and date-time formatter, whatever class is asked for.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter

/**
 * All three collaborators come from the caller, so every view model this factory creates shares
 * them.
 */
class OrderReadViewModelFactory(private val context: Context,
                                private val dataAccess: IDataAccess,
                                private val fieldDataFormatter: FormFieldDataFormatter,
                                private val dateTimeFormatter: CustomDateTimeFormatter
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * The cast is unchecked because create always returns one fixed type, whatever T is.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and this always returns OrderReadViewModel.
        return OrderReadViewModel(context.applicationContext, dataAccess, fieldDataFormatter, dateTimeFormatter) as T
    }
}
