/*
 * Builds the list of timekeeping status choices for a module version and publishes it through
 * statuses, with the read done off the main thread. A caller starts it with
 * launchReadTimekeepingStatuses, which runs readTimekeepingStatuses in viewModelScope. The
 * definition is fetched and turned into entries on the IO dispatcher, and the finished list is
 * assigned back on the coroutine's own context. Entries come in start/end pairs: first the root's
 * pair, then one pair per break.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.TimekeepingStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The held context is used only to resolve the start and end labels of the root and the breaks.
 */
@SuppressLint("StaticFieldLeak")
class CrewTimekeepingStatusChooserFragmentViewModel(
    private val context: Context,
    val dataAccess: IDataAccess
) : ViewModel() {
    private val mutableStatuses = MutableLiveData<List<TimekeepingStatus>>()
    val statuses: LiveData<List<TimekeepingStatus>> = mutableStatuses

    companion object {
        private val logger = LoggerFactory.getLogger(CrewTimekeepingStatusChooserFragmentViewModel::class.java)
    }

    private suspend fun readTimekeepingStatuses(companyModuleId: Long, moduleVersion: String) {
        logger.debug("readTimekeepingStatuses(): companyModuleId={}, version={}", companyModuleId, moduleVersion)

        // The whole list is built inside withContext and assigned in one step, so observers never
        // see a partly filled list.
        mutableStatuses.value = withContext(Dispatchers.IO) {
            val moduleTimekeepingDefinition = dataAccess.getModuleTimekeeingDefinition(companyModuleId, moduleVersion)
            val statuses = mutableListOf<TimekeepingStatus>()

            // Both root entries share the root statusId and pass true for the first two flags.
            // They differ only in the start/end flag (true here, false below) and in whether a
            // start or end form exists.
            statuses += TimekeepingStatus(
                moduleTimekeepingDefinition.root.getStartLabel(context),
                moduleTimekeepingDefinition.root.statusId,
                true,
                true,
                true,
                moduleTimekeepingDefinition.root.startForm != null,
                companyModuleId,
                moduleVersion
            )
            statuses += TimekeepingStatus(
                moduleTimekeepingDefinition.root.getEndLabel(context),
                moduleTimekeepingDefinition.root.statusId,
                true,
                true,
                false,
                moduleTimekeepingDefinition.root.endForm != null,
                companyModuleId,
                moduleVersion
            )

            // Breaks keep definition order, each adding a start entry then an end entry with its
            // own isPaid and the form flag fixed at false. No breaks gives two entries; three
            // breaks give 2 + 3×2 = 8.
            moduleTimekeepingDefinition.breaks.forEach {
                statuses += TimekeepingStatus(
                    it.getStartLabel(context), it.statusId, false, it.isPaid, true, false,
                    companyModuleId, moduleVersion
                )
                statuses += TimekeepingStatus(
                    it.getEndLabel(context), it.statusId, false, it.isPaid, false, false,
                    companyModuleId, moduleVersion
                )
            }

            statuses
        }

        logger.debug("readTimekeepingStatuses(): Done")
    }

    /**
     * Each call starts a new coroutine, so overlapping calls can finish in any order and the last
     * to finish sets statuses.
     */
    fun launchReadTimekeepingStatuses(companyModuleId: Long, moduleVersion: String) {
        viewModelScope.launch { readTimekeepingStatuses(companyModuleId, moduleVersion) }
    }
}
