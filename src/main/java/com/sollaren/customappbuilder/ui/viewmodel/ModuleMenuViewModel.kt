/*
 * filter reads the modules on the calling thread and replaces the whole list. Badge updates read a
 * count on the IO dispatcher and merge it into the map on the main thread, one coroutine per
 * broadcast. Results for different broadcasts may therefore land in any order.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The module menu of BaseMenuFragment: the modules whose name holds the search text, and the badge
 * counts of the messaging, dispatching and transfer-form modules, refreshed on their broadcasts.
 */
class ModuleMenuViewModel(context: Context, private val dataAccess: IDataAccess) : ViewModel() {

    private val _modules = MutableLiveData<List<Module>>()
    val modules: LiveData<List<Module>>
        get() = _modules

    /**
     * Starts as an empty map, so the first merge has a base to add to.
     */
    private val _badgeCounts = MutableLiveData<Map<ModuleType, Int>>(emptyMap())
    val badgeCounts: LiveData<Map<ModuleType, Int>>
        get() = _badgeCounts

    /** An empty query shows every module. */
    fun filter(query: String) {
        // A module with a null name is treated as empty, so it shows only for an empty query.
        // Matching ignores case: "msg" matches "Team Msgs".
        _modules.value = dataAccess.getModules(true).modules.filter { it.name.orEmpty().contains(query, ignoreCase = true) }
    }

    fun launchUpdateBadgeCount(action: String) {
        viewModelScope.launch {
            // Counts are read off the main thread. The assignment below runs back in
            // viewModelScope on the main thread, where LiveData.value must be set.
            val badge = withContext(Dispatchers.IO) {
                // An unknown action gives null and leaves the map unchanged.
                when (action) {
                    "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE" ->
                        ModuleType.Messaging to dataAccess.unreadMessageCount
                    "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE" ->
                        ModuleType.Dispatching to dataAccess.unreadOrderJobCount
                    "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE" ->
                        ModuleType.FormRouting to dataAccess.unreadTransferFormsCount
                    else -> null
                }
            }
            // Adding a pair replaces that type's count and keeps the rest: {Messaging=2} +
            // (Dispatching to 5) gives {Messaging=2, Dispatching=5}.
            badge?.let { _badgeCounts.value = _badgeCounts.value.orEmpty() + it }
        }
    }
}
