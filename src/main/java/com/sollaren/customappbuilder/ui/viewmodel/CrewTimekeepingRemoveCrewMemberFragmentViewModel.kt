/*
 * Loads the removable crew members from local storage and asks the server to remove a chosen set,
 * reporting progress through observable LiveData. The fragment calls launchReadCrewMembers to fill
 * crewMembers, then calls removeCrewMembers with its selection. That call posts a working status
 * and passes the ids to the API client, with removeListener as the callback. The listener then
 * posts a finished or error status, and on error it first stores a readable message in
 * errorMessage. Every request uses the same TAG, which onCleared uses to cancel outstanding work.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.models.CrewMember
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.att.workforcemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SuppressLint("StaticFieldLeak")
class CrewTimekeepingRemoveCrewMemberFragmentViewModel(
    private val context: Context,
    val dataAccess: IDataAccess,
    private val cabApiClient: ICabApiClient
) : ViewModel() {

    enum class Status {
        IDLE,
        REMOVE_CREW_MEMBER,
        REMOVE_CREW_MEMBER_FINISHED,
        REMOVE_CREW_MEMBER_ERROR,
        NO_CREW_SELECTED_ERROR
    }

    private val mutableStatus = MutableLiveData<StatusEvent<Status>>()
    val status: LiveData<StatusEvent<Status>> = mutableStatus

    private val mutableCrewMembers = MutableLiveData<List<CrewMember>>()
    val crewMembers: LiveData<List<CrewMember>> = mutableCrewMembers
    /**
     * Written only by the error callback, before the error status is posted, so observers reacting
     * to that status can read it.
     */
    var errorMessage: String? = null

    /**
     * The query runs on the IO dispatcher, and the result is assigned after withContext returns to
     * viewModelScope's main dispatcher, so setValue is never called from the IO thread.
     */
    private suspend fun readCrewMembers() {
        logger.debug("readCrewMembers(): Enter")

        // Crew leaders are excluded; only regular members can be removed
        mutableCrewMembers.value = withContext(Dispatchers.IO) {
            // Each result is rebuilt as a CrewMember holding only id and name.
            dataAccess.getCrewMembers("", SortOrder.Ascending)
                .values
                .filter { crewMember -> !crewMember.isCrewLeader }
                .map { crewMember -> CrewMember(crewMember.id, crewMember.name) }
        }

        logger.debug("readCrewMembers(): Done")
    }

    override fun onCleared() {
        super.onCleared()
        // Uses the same TAG that every removal request was submitted with.
        TransportManager.getInstance().cancelRequest(TAG)
    }

    fun removeCrewMembers(crewMembers: List<CrewMember>) {
        // Internal builds log the whole selection; other builds log only its size.
        if (BuildConfigUtils.isCabInternal()) {
            logger.debug("removeCrewMembers(): crewMembers={}", crewMembers)
        } else {
            logger.debug("removeCrewMembers(): crewMembers size={}", crewMembers.size)
        }

        // An empty selection posts an error status and sends no request.
        if (crewMembers.isEmpty()) {
            mutableStatus.value = StatusEvent(Status.NO_CREW_SELECTED_ERROR)
        } else {
            mutableStatus.value = StatusEvent(Status.REMOVE_CREW_MEMBER)
            // The ids are spread as varargs, so members with ids 4 and 9 become the arguments 4,
            // 9.
            val crewMemberIds = crewMembers.map { crewMember -> crewMember.id }.toLongArray()
            cabApiClient.removeCrewMembers(TAG, removeListener, *crewMemberIds)
        }
    }

    private val removeListener = object : RequestListener {
        override fun onRequestProgress(message: String) {
            // Ignored
        }

        override fun onRequestError(e: TransportError?) {
            if (e != null) {
                // The checks run in order and the first match picks the message, so a more
                // specific test must stay above the broader ones.
                if (e.isTimekeepingModuleNotFound()) {
                    errorMessage = context.getString(R.string.timekeeping_module_not_found)
                } else if (e.isCrewTimekeepingNotEnabledError()) {
                    errorMessage = context.getString(R.string.crew_timekeeping_not_enabled)
                } else if (e.isTimekeepingCrewEnabledNotSetError()) {
                    errorMessage = context.getString(R.string.crew_enabled_not_set)
                } else if (e.isNotCrewLeaderError()) {
                    errorMessage = context.getString(R.string.crew_timekeeping_not_crew_leader)
                } else if (e.isCrewMembersRequestInvalidError()) {
                    errorMessage = context.getString(R.string.invalid_crew_timkeeping_member_request)
                } else if (e.isCrewTimekeepingForbidden()) {
                    errorMessage = context.getString(R.string.remove_user_not_enabled)
                } else if (e.isUnauthroizedOrForbiddenOrGone()) {
                    errorMessage = e.toString()
                    dataAccess.saveLoginError(e)
                } else {
                    errorMessage = e.toString()
                }
            }

            // Posted even when e is null, which leaves errorMessage unchanged.
            mutableStatus.value = StatusEvent(Status.REMOVE_CREW_MEMBER_ERROR)
        }

        override fun onRequestSuccess(response: Any?) {
            logger.debug("removeCrewMemberListener(): Crew members removed")
            mutableStatus.value = StatusEvent(Status.REMOVE_CREW_MEMBER_FINISHED)
        }
    }

    fun launchReadCrewMembers() {
        // The coroutine is tied to viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch { readCrewMembers() }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CrewTimekeepingRemoveCrewMemberFragmentViewModel::class.java)
        private const val TAG = "CrewTimekeepingRemoveCrewMemberFragmentViewModel"
    }
}
