/*
 * Loads the start or end Form of a crew timekeeping event and publishes it to observers.
 * launchReadForm starts a coroutine in viewModelScope. readForm looks up the module's timekeeping
 * definition on the IO dispatcher, picks the form by the event's start flag, and stores it in the
 * private mutable holder, which observers see only through the read-only form property.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.TimekeepingEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

@SuppressLint("StaticFieldLeak")
class CrewTimekeepingFormActivityViewModel(private val context: Context, val dataAccess: IDataAccess) : ViewModel() {

    companion object {
        private val logger = LoggerFactory.getLogger(CrewTimekeepingFormActivityViewModel::class.java)
    }


    private val mutableForm: MutableLiveData<Form> = MutableLiveData()

    val form: LiveData<Form>
        get() = mutableForm


    /**
     * Each call starts its own coroutine, so overlapping calls can finish in any order, and the
     * last one to finish decides the form.
     */
    fun launchReadForm(timekeepingEvent: TimekeepingEvent) {
        viewModelScope.launch {
            readForm(timekeepingEvent)
        }
    }


    /**
     * Reads the start or end [Form] from the event's module timekeeping definition and
     * sets it on [mutableForm].
     *
     * @param timekeepingEvent The event whose module definition supplies the form; its start flag
     *                         selects the start or end form
     */
    private suspend fun readForm(timekeepingEvent: TimekeepingEvent) {

        // The !! throws if the chosen form is null, which ends the coroutine with that exception
        // instead of publishing null. The value is assigned after withContext returns, back on
        // viewModelScope's main dispatcher.
        mutableForm.value = withContext(Dispatchers.IO) {
            logger.debug("readForm(): companyModuleId={}, version={}", timekeepingEvent.companyModuleId, timekeepingEvent.moduleVersion)

            val timekeepingDefinition = dataAccess.getModuleTimekeeingDefinition(timekeepingEvent.companyModuleId, timekeepingEvent.moduleVersion)

            if (timekeepingEvent.isStart) {

                timekeepingDefinition.root.startForm
            }
            else {
                timekeepingDefinition.root.endForm
            }
        }!!
    }

}
