/*
 * Builds the view model for adding a crew member, passing on the caller's data access and API
 * client with the application context.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.transport.ICabApiClient

/**
 * The collaborators come from the caller, so every view model this factory creates shares the same
 * data access and API client.
 */
class CrewTimekeepingAddCrewMemberViewModelFactory(private val context: Context,
                                                   private val dataAccess: IDataAccess,
                                                   private val cabApiClient: ICabApiClient
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * The cast is unchecked because create always returns one fixed type, whatever T is.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and this always returns CrewTimekeepingAddCrewMemberFragmentViewModel.
        return CrewTimekeepingAddCrewMemberFragmentViewModel(context.applicationContext, dataAccess, cabApiClient) as T
    }
}
