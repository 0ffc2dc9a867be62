/*
 * Loads and publishes the crew list for the crew timekeeping landing screen, with status and sort
 * state kept across configuration changes. readInitData restores the saved sort settings, accent
 * colour, help flags and module, and posts an engine-version error if the module's definition is
 * unsupported. refreshCrewMembers asks cabApiClient for fresh crew timekeeping state unless a
 * refresh is already running or submissions are pending. refreshListener then clears the
 * refreshing flag and calls readCrewMembers on both success and error. readCrewMembers reads
 * members and their sessions on IO, sorts them on Default by sortOption and sortOrder, and
 * publishes the list followed by IDLE.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.models.CrewMember
import com.sollaren.customappbuilder.models.CrewMemberContainer
import com.sollaren.customappbuilder.models.ListSortOptions
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.att.workforcemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Crew timekeeping landing screen view model.
 */
@SuppressLint("StaticFieldLeak")
class CrewTimekeepingLandingFragmentViewModel(private val context: Context,
                                              val dataAccess: IDataAccess,
                                              private val cabApiClient: ICabApiClient):
    ViewModel() {
    companion object {
        /**
         * Shared by every instance; used only for debug, warn and error traces of the refresh,
         * read and init flows.
         */
        private val LOG: Logger = LoggerFactory.getLogger(CrewTimekeepingLandingFragmentViewModel::class.java)
    }

    /**
     * Values posted through status; every refresh or read ends by reloading local data, so any of
     * these except the engine-version error is normally followed by IDLE.
     */
    enum class Status {
        IDLE,
        REFRESHING_CREW_MEMBERS,
        ERROR_REFRESHING_CREW_MEMBERS,
        SUBMISSIONS_PENDING,
        TIMEKEEPING_MODULE_ENGINE_VERSION_ERROR,
    }

    /**
     * Constant names are persisted through ListSortOptions and restored with valueOf in
     * readInitData, so renaming a constant makes a previously saved key throw on restore.
     */
    enum class SortOption {
        NAME,
        STATUS,
        DATE,
    }

    private val _statusLiveData = MutableLiveData<StatusEvent<Status>>()
    val status: LiveData<StatusEvent<Status>>
        get() = _statusLiveData

    private val _crewMembersLiveData = MutableLiveData<List<CrewMemberContainer>>()
    val crewMembers: LiveData<List<CrewMemberContainer>>
        get() = _crewMembersLiveData

    /**
     * Set only by refreshListener's error path and never cleared here, so a later successful
     * refresh leaves the old message in place.
     */
    var errorMessage: String? = null

    /**
     * Set to true only on a not-crew-leader error and never reset inside this class.
     */
    var notCrewLeader: Boolean = false

    /**
     * Remembers the last filter passed to readCrewMembers so the listener's reload after a refresh
     * keeps the same search.
     */
    private var searchName: String? = null

    var sortOption: SortOption = SortOption.NAME
    var sortOrder: SortOrder = SortOrder.Ascending

    /**
     * Stays -1 until readInitData has parsed the stored accent colour.
     */
    var accentColor: Int = -1

    var helpShown: Boolean = false

    var addRemoveHelpShown: Boolean = false

    /**
     * Cleared by the first refreshCrewMembers call, even when that call returns early because of a
     * running refresh or pending submissions.
     */
    var firstRun = true
        private set

    /**
     * Guards against overlapping refreshes; set in refreshCrewMembers and cleared only by
     * refreshListener's success or error callback.
     */
    private var refreshing = false

    var crewLeader: CrewMember? = null

    /**
     * Assigned inside readInitData's IO block; reading it before that finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timekeepingModule: Module


    /**
     * The error branches are checked in order, so an error that matches several flags gets only
     * the first matching message.
     */
    private val refreshListener: RequestListener = object : RequestListener {
        override fun onRequestProgress(message: String?) { }

        override fun onRequestSuccess(result: Any?) {
            LOG.debug("refreshCrewMembers(): Done")

            refreshing = false
            readCrewMembers(searchName)
        }

        override fun onRequestError(error: TransportError?) {
            // A null error leaves errorMessage unchanged, but the error status is still posted
            // below.
            if (error != null) {
                if (error.isTimekeepingModuleNotFound) {
                    errorMessage = context.getString(R.string.timekeeping_module_not_found)
                } else if (error.isCrewTimekeepingNotEnabledError) {
                    errorMessage = context.getString(R.string.crew_timekeeping_not_enabled)
                } else if (error.isTimekeepingCrewEnabledNotSetError) {
                    errorMessage = context.getString(R.string.crew_enabled_not_set)
                } else if (error.isNotCrewLeaderError) {
                    notCrewLeader = true
                    errorMessage = context.getString(R.string.crew_timekeeping_not_crew_leader)
                } else if (error.isCrewMembersRequestInvalidError) {
                    errorMessage = context.getString(R.string.invalid_crew_timkeeping_member_request)
                } else if (error.isUnauthroizedOrForbiddenOrGone) {
                    errorMessage = error.toString()
                    // Only this branch also records the error through dataAccess.saveLoginError.
                    dataAccess.saveLoginError(error)
                } else {
                    errorMessage = error.toString()
                }
            }

            // Uses setValue, so this callback must be delivered on the main thread.
            _statusLiveData.value = StatusEvent(Status.ERROR_REFRESHING_CREW_MEMBERS)

            refreshing = false
            // Even after a failed refresh the list is rebuilt from locally stored data, and that
            // read posts REFRESHING_CREW_MEMBERS and then IDLE after this error status.
            readCrewMembers(searchName)
        }
    }


    /**
     * Refresh crew members in preparation for [readCrewMembers].
     */
    @Synchronized
    fun refreshCrewMembers(suppressSubmissionPendingErrorMessage: Boolean = false) {
        LOG.debug("refreshCrewMembers(): suppressSubmissionPendingErrorMessage={}", suppressSubmissionPendingErrorMessage)

        firstRun = false

        if (refreshing) {
            LOG.warn("refreshCrewMembers(): Already refreshing")

            return
        }

        // When submissions are still in progress, the refresh is refused so server state does not
        // replace pending local changes.
        if (dataAccess.crewTimekeepingSubmissionsInProgress) {
            LOG.warn("refreshCrewMembers(): Submissions in pending - cannot refresh")

            // Suppressing posts IDLE, so the screen leaves its busy state without showing the
            // pending-submissions message.
            if (suppressSubmissionPendingErrorMessage)
                _statusLiveData.value = StatusEvent(Status.IDLE)
            else
                _statusLiveData.value = StatusEvent(Status.SUBMISSIONS_PENDING)

            return
        }

        refreshing = true

        _statusLiveData.value = StatusEvent(Status.REFRESHING_CREW_MEMBERS)

        // The tag must match the one cancelled in onCleared so an in-flight request is dropped
        // when the view model is cleared.
        cabApiClient.getCrewTimekeepingState("CrewTimekeepingLandingFragmentViewModel",
            refreshListener,
            false,
            true,
            true,
            false)
    }

    /**
     * The in-memory flag changes at once, while the persisted flag is written later on IO, so a
     * reread before that write could still return false.
     */
    fun markAddRemoveHelpShown() {
        addRemoveHelpShown = true

        viewModelScope.launch(Dispatchers.IO) {
            dataAccess.setCrewTimekeepingAddRemoveHelpShown()
        }
    }

    fun markHelpShown() {
        helpShown = true

        viewModelScope.launch(Dispatchers.IO) {
            dataAccess.setCrewTimekeepingHelpShown()
        }
    }

    /**
     * Example: with NAME Ascending, calling (NAME, true) gives NAME Descending, and calling (DATE,
     * true) gives DATE Ascending. Only a change of option is persisted, so flipping the order
     * alone is not saved, and nothing is re-sorted here, so callers must call readCrewMembers.
     */
    fun updateListSortOptions(listSortOption: SortOption, reverse: Boolean) {
        val currentListSortOption = sortOption

        if (currentListSortOption == listSortOption) {
            if (reverse) {
                sortOrder = if (sortOrder == SortOrder.Ascending)
                    SortOrder.Descending
                else
                    SortOrder.Ascending
            }
        } else {
            sortOrder = SortOrder.Ascending
        }

        if (currentListSortOption != listSortOption) {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // sortOrder has already been reset to Ascending above, so a newly chosen
                    // option is always saved as ascending.
                    val listSortOptions = ListSortOptions(listSortOption.name, sortOrder)
                    dataAccess.setCrewTimekeepingLandingListSortOptions(listSortOptions)
                }
            }
        }

        sortOption = listSortOption

        LOG.debug("updateListSortOptions(): listSortOption={}, listSortOrder={}", listSortOption, sortOrder)
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels by the same tag passed to getCrewTimekeepingState.
        TransportManager.getInstance().cancelRequest("CrewTimekeepingLandingFragmentViewModel")
    }

    fun readCrewMembers(searchName: String? = null, callback: (() -> Unit)? = null) {
        // Stored before the coroutine starts so that a refresh finishing meanwhile reloads with
        // this filter.
        this.searchName = searchName
        viewModelScope.launch {
            LOG.debug("readCrewMembers(): Enter")

            _statusLiveData.value = StatusEvent(Status.REFRESHING_CREW_MEMBERS)

            val crewMemberContainers = ArrayList<CrewMemberContainer>()
            // Read on the main dispatcher before the IO block, so crewLeader is updated before the
            // list.
            crewLeader = dataAccess.crewLeader

            withContext(Dispatchers.IO) {
                // Always fetched in ascending order; the final order comes only from
                // sortCrewMembers.
                val crewMembers = dataAccess.getCrewMembers(searchName, SortOrder.Ascending)

                crewMembers.forEach { crewMember ->
                    val timekeepingSession = dataAccess.getCrewTimekeepingSession(crewMember.key, -1, false, false)

                    // The list is filled only inside this block and read after withContext
                    // returns, so it is never touched by two threads at once.
                    crewMemberContainers.add(CrewMemberContainer(crewMember.value, timekeepingSession))
                }
            }

            LOG.debug("readCrewMembers(): Sorting")

            val sortedCrewMemberContainers = sortCrewMembers(crewMemberContainers)
            LOG.debug("readCrewMembers(): Sorting done")

            _crewMembersLiveData.value = sortedCrewMemberContainers
            _statusLiveData.value = StatusEvent(Status.IDLE)

            LOG.debug("readCrewMembers(): Done")
            // Runs after the new list and IDLE have been posted, so the callback sees the updated
            // LiveData values.
            callback?.invoke()
        }
    }

    /**
     * Sorts the crew members list according to current sorting options
     */
    private suspend fun sortCrewMembers(crewMemberContainers: List<CrewMemberContainer>): List<CrewMemberContainer> {
        // Reads sortOption and sortOrder when it runs, so a change made during the IO read is
        // applied. Every container must have a non-null crewMember and, for DATE and STATUS, a
        // non-null timekeepingSession, or the !! throws.
        return withContext(Dispatchers.Default) {
            val sortedCrewMemberContainers: List<CrewMemberContainer>

            // The date key is currentStatusTime when the current status is a start, otherwise
            // sessionStart. Ties are broken by name in the same direction.
            if (sortOption == SortOption.DATE) {
                if (sortOrder == SortOrder.Ascending) {
                    sortedCrewMemberContainers = crewMemberContainers.sortedWith(compareBy({
                        if (it.timekeepingSession!!.currentStatusIsStart)
                            it.timekeepingSession!!.currentStatusTime
                        else
                            it.timekeepingSession!!.sessionStart
                    }, { it.crewMember!!.name }))
                } else {
                    // Descending applies to both keys: the latest date comes first, and equal
                    // dates are ordered by name from Z to A.
                    sortedCrewMemberContainers = crewMemberContainers.sortedWith(compareByDescending<CrewMemberContainer>({
                        if (it.timekeepingSession!!.currentStatusIsStart)
                            it.timekeepingSession!!.currentStatusTime
                        else
                            it.timekeepingSession!!.sessionStart
                    }).thenByDescending { it.crewMember!!.name })
                }
            } else if (sortOption == SortOption.STATUS) {
                if (sortOrder == SortOrder.Ascending) {
                    // Orders by statusSortingIndex, and members with equal indexes are then
                    // ordered by name.
                    sortedCrewMemberContainers = crewMemberContainers.sortedWith(compareBy<CrewMemberContainer> {
                        it.timekeepingSession!!.statusSortingIndex
                    }.thenBy { it.crewMember!!.name })
                } else {
                    sortedCrewMemberContainers = crewMemberContainers.sortedWith(compareByDescending<CrewMemberContainer> {
                        it.timekeepingSession!!.statusSortingIndex
                    }.thenByDescending { it.crewMember!!.name })
                }
            } else { //Sort option == Name
                if (sortOrder == SortOrder.Ascending) {
                    // There is no tie-breaker. sortedWith is stable, so members with equal names
                    // keep the order returned by getCrewMembers.
                    sortedCrewMemberContainers = crewMemberContainers.sortedWith(compareBy<CrewMemberContainer> {
                        it.crewMember!!.name
                    })
                } else {
                    sortedCrewMemberContainers = crewMemberContainers.sortedWith(compareByDescending<CrewMemberContainer> {
                        it.crewMember!!.name
                    })
                }
            }

            sortedCrewMemberContainers
        }
    }

    /**
     * Must complete before timekeepingModule is read. Nothing here posts IDLE, so only the error
     * case changes the status.
     */
    fun readInitData(companyModuleId: Long) {
        viewModelScope.launch {
            LOG.debug("readInitData(): Enter")

            withContext(Dispatchers.IO) {
                val listSortOptions = dataAccess.crewTimekeepingLandingListSortOptions
                if (listSortOptions != null) {
                    // Throws if the saved key is null or not an exact SortOption constant name.
                    sortOption = SortOption.valueOf(listSortOptions.sortKey!!)
                    sortOrder = listSortOptions.sortOrder!!
                }

                // Color.parseColor throws IllegalArgumentException if the stored colour string is
                // not recognised.
                accentColor = Color.parseColor(dataAccess.getAccentTextColor())
                helpShown = dataAccess.crewTimekeepingHelpShown
                addRemoveHelpShown = dataAccess.crewTimekeepingAddRemoveHelpShown
                timekeepingModule = dataAccess.getModule(companyModuleId)

                // The definition is looked up by module id together with the version of the module
                // just read.
                val crewTimekeepingDefinition = dataAccess.getModuleTimekeeingDefinition(companyModuleId, timekeepingModule.getVersion())
                if (!crewTimekeepingDefinition.isEngineVersionSupported) {
                    LOG.error("readInitData(): Crew timekeeping screen aborted due to engine version not supported - {}",
                        crewTimekeepingDefinition.engineVersionsStr)

                    // Switches to Main because setValue must be called on the main thread.
                    withContext(Dispatchers.Main) {
                        _statusLiveData.value = StatusEvent(Status.TIMEKEEPING_MODULE_ENGINE_VERSION_ERROR)
                    }
                }
            }

            LOG.debug("readInitData(): Done")
        }
    }
}
