/*
 * Loads the stored location history off the main thread and publishes it through LiveData.
 * launchReadLocationHistory starts a coroutine in viewModelScope, and readLocationHistory reads
 * dataAccess on the IO dispatcher before storing the result.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.LocationHistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
class LocationHistoryViewModel(private val context: Context,
                               val dataAccess: IDataAccess
) : ViewModel() {
    private val _history = MutableLiveData<List<LocationHistoryItem>>()
    val history: LiveData<List<LocationHistoryItem>> = _history

    private suspend fun readLocationHistory() {
        val history = withContext(Dispatchers.IO) {
            dataAccess.locationHistory
        }
        // Using value instead of postValue is valid here because withContext resumes on
        // viewModelScope's main dispatcher once the IO read returns.
        _history.value = history
    }

    fun launchReadLocationHistory() {
        viewModelScope.launch {
            readLocationHistory()
        }
    }
}
