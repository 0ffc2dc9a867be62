/*
 * Runs a crew timekeeping chooser screen. It fetches crew timekeeping state from the server, then
 * loads and sorts crew members from local storage for display. It also turns a chosen next status
 * and a set of checked crew members into timekeeping events, which it submits one module group at
 * a time. Progress is published as StatusEvent values on status, and the screen reacts to those
 * values by showing forms, dialogs or errors. Submission has two phases: the public
 * submitCrewStatus builds and groups the events and, for root statuses, checks form engine support
 * and counts end forms. The private submitCrewStatus loop then drains the groups and pauses
 * whenever a form or dialog must be shown, and submitCrewStatsusWithFormData resumes that loop.
 * setNextTimekeepingStatus must run before any submission because nextTimekeepingStatus is
 * lateinit.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.CrewMemberContainer
import com.sollaren.customappbuilder.models.TimekeepingEvent
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition
import com.sollaren.customappbuilder.models.TimekeepingStatus
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.att.workforcemanager.R

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The class keeps a Context so requestListener can resolve error strings, and the annotation
 * silences the lint warning about holding it.
 */
@SuppressLint("StaticFieldLeak")
class CrewTimekeepingCrewChooserFragmentViewModel(internal val context: Context,
                                                  val dataAccess: IDataAccess,
                                                  private val cabApiClient: ICabApiClient) : ViewModel() {

    /**
     * The screen observes these steps. REFRESHING_CREW_MEMBERS precedes a server call and IDLE
     * follows each readCrewMembers. SHOW_FORM, SHOW_MULTI_FORM_INTRO_DIALOG and
     * SHOW_MULTI_FORM_DIALOG stop the submission loop with the current group still pending.
     */
    enum class Status {
        IDLE,
        REFRESHING_CREW_MEMBERS,
        ERROR_REFRESHING_CREW_MEMBERS,
        SUBMISSION_COMPLETE,
        ERROR_NO_CREW_SELECTED,
        SHOW_FORM,
        SUBMISSIONS_PENDING,
        SHOW_MULTI_FORM_INTRO_DIALOG,
        SHOW_MULTI_FORM_DIALOG,
        TIMEKEEPING_FORM_ENGINE_VERSION_ERROR
    }

    /**
     * Written through setValue, so each write must happen on the main thread, which is why the IO
     * blocks below switch to Dispatchers.Main before posting.
     */
    internal val _status = MutableLiveData<StatusEvent<Status>>()
    val status: LiveData<StatusEvent<Status>> = _status
    /**
     * Replaced with a whole new sorted list on each readCrewMembers pass.
     */
    private val _crewMembersLiveData = MutableLiveData<List<CrewMemberContainer>>()
    val crewMembersLiveData: LiveData<List<CrewMemberContainer>> = _crewMembersLiveData
    /**
     * Carries only the name of the status parsed in setNextTimekeepingStatus.
     */
    private val _nextStatusNameLiveData = MutableLiveData<String>()
    val nextStatusNameLiveData: LiveData<String> = _nextStatusNameLiveData

    // The checked crew members; the adapter keeps this list.
    val crewMembers: MutableList<CrewMemberContainer> = ArrayList()
    /**
     * onRequestError fills this before posting ERROR_REFRESHING_CREW_MEMBERS, so an observer can
     * read it when that status arrives. A successful refresh does not clear it.
     */
    var errorMessage: String? = null
    /**
     * Reading this before setNextTimekeepingStatus throws, and both submitCrewStatus methods read
     * it.
     */
    internal lateinit var nextTimekeepingStatus: TimekeepingStatus
    /**
     * Holds the event groups still to submit. The private loop removes each group's key after
     * submitting it, so an empty map means every group is done.
     */
    internal lateinit var timekeepingEventsMapByModuleVersion: MutableMap<String, List<TimekeepingEvent>>
    /**
     * Holds the group currently being processed. It stays set while a form is shown, and its key
     * is what gets removed once the group is submitted.
     */
    internal lateinit var firstTimekeepingEventMapEntry: Map.Entry<String, List<TimekeepingEvent>>
    lateinit var firstTimekeepingEvent:TimekeepingEvent
    var accentTextColor = -1
    /**
     * Only the not-crew-leader error branch sets this to true, and nothing here resets it.
     */
    var notCrewLeader = false
    /**
     * Stays true until the first refreshCrewMembers call, even if that call then skips the
     * request.
     */
    var initialLoad = true
        private set
    /**
     * Guards against overlapping server requests. It is set before the request and cleared in both
     * listener callbacks.
     */
    private var refreshing = false
    /**
     * True while resuming after form data, which keeps the loop from showing the intro dialog
     * again. It is reset at each new submission and when the next-form dialog is posted.
     */
    private var multiFormPending = false

    /**
     * Both callbacks clear refreshing and reread crew members from local data. The list is
     * therefore refreshed from storage even after a failed request, and readCrewMembers later
     * posts IDLE.
     */
    private val requestListener = object : RequestListener {
        override fun onRequestSuccess(data: Any?) {
            log.debug("refreshCrewMembers(): Done")
            refreshing = false
            readCrewMembers()
        }

        override fun onRequestProgress(message: String?) {
        }

        // The first matching predicate wins, so the order of these checks matters. A null error
        // leaves errorMessage at its previous value but still posts the error status.
        override fun onRequestError(cabTransportError: TransportError?) {
            cabTransportError?.let { error ->
                when {
                    error.isTimekeepingModuleNotFound() -> {
                        errorMessage = context.getString(R.string.timekeeping_module_not_found)
                    }
                    error.isCrewTimekeepingNotEnabledError() -> {
                        errorMessage = context.getString(R.string.crew_timekeeping_not_enabled)
                    }
                    error.isTimekeepingCrewEnabledNotSetError() -> {
                        errorMessage = context.getString(R.string.crew_enabled_not_set)
                    }
                    error.isNotCrewLeaderError() -> {
                        notCrewLeader = true
                        errorMessage = context.getString(R.string.crew_timekeeping_not_crew_leader)
                    }
                    error.isCrewMembersRequestInvalidError() -> {
                        errorMessage = context.getString(R.string.invalid_crew_timkeeping_member_request)
                    }
                    // This case also hands the error to dataAccess.saveLoginError in addition to
                    // showing its text.
                    error.isUnauthroizedOrForbiddenOrGone() -> {
                        errorMessage = error.toString()
                        dataAccess.saveLoginError(error)
                    }
                    else -> {
                        errorMessage = error.toString()
                    }
                }
            }
            // Observers see ERROR_REFRESHING_CREW_MEMBERS first, then IDLE once the
            // readCrewMembers coroutine finishes.
            _status.value = StatusEvent(Status.ERROR_REFRESHING_CREW_MEMBERS)
            refreshing = false
            readCrewMembers()
        }
    }

    // Holds the module timekeeping definitions for the timekeeping events found in timekeepingEventsMapByModuleVersion, the key is the companyModuleId and moduleVersion.
    private val moduleDefinitions = ConcurrentHashMap<String, TimekeepingModuleDefinition>()

    /**
     * Counts root end forms across module groups. A value above 1 switches the loop to the
     * multi-form intro and next-form dialogs.
     */
    private var formCount = 0

    /**
     * For example, companyModuleId 12 and version "3" give "12,3". Loading, putIfAbsent and lookup
     * all build keys here, so they match.
     */
    private fun buildModuleKey(companyModuleId: Long, moduleVersion: String): String {
        return "${companyModuleId},${moduleVersion}"
    }

    /**
     * Returns null when no definition was cached under that key.
     */
    private fun getModuleDefinition(companyModuleId: Long, moduleVersion: String): TimekeepingModuleDefinition? {
        val key = buildModuleKey(companyModuleId, moduleVersion)
        return moduleDefinitions[key]
    }

    /**
     * Both jobs are launched asynchronously, so the constructor returns before either finishes.
     */
    init {
        loadScreenOptions()
        // The accent colour tints the search field's text.
        viewModelScope.launch(Dispatchers.IO) { applyAccentTextColor() }
    }

    /**
     * Loads the screen options on a background thread and indexes the crew timekeeping module definitions
     * by company module id and module version.
     */
    private fun loadScreenOptions() {
        // Launched on the main dispatcher, then switched to IO for the dataAccess read.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                log.debug("readScreenOptions(): Enter")
                val screenOptions = dataAccess.activeScreenOptions
                // A null crewOptions or a null timekeepingModules leaves the map empty.
                // Definitions without a companyModuleId or without moduleVersions are skipped.
                screenOptions.crewOptions?.let { crewOptions ->
                    crewOptions.timekeepingModules?.let { timekeepingModuleDefinitions ->
                        synchronized(moduleDefinitions) {
                            // Every version of a definition maps to the same definition object.
                            // For example, module 7 with versions [1, 2] yields keys "7,1" and
                            // "7,2".
                            timekeepingModuleDefinitions.forEach { moduleDefinition ->
                                moduleDefinition.companyModuleId?.let { companyModuleId ->
                                    moduleDefinition.moduleVersions?.let { moduleVersions ->
                                        moduleVersions.forEach { moduleVersion ->
                                            val moduleVersionStr = "${moduleVersion}"
                                            // The version is turned into a string first so the key
                                            // matches the String moduleVersion carried by events.
                                            val key = buildModuleKey(companyModuleId, moduleVersionStr)
                                            // put overwrites any earlier entry with the same key,
                                            // so the later definition in the list wins.
                                            moduleDefinitions.put(key, moduleDefinition)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                log.debug("readScreenOptions(): Done")
            }
        }
    }

    /**
     * The first event of the group being submitted; throws until submitCrewStatus has picked one.
     */
    fun getFirstTimekeepingEventOrThrow(): TimekeepingEvent = firstTimekeepingEvent

    /**
     * Parses the JSON with BaseModel.fromJson, then publishes the name. Because it uses setValue,
     * it must be called on the main thread.
     */
    fun setNextTimekeepingStatus(nextStatusJson: String) {
        nextTimekeepingStatus = BaseModel.fromJson(nextStatusJson, TimekeepingStatus::class.java)
        log.debug("setNextTimekeepingStatus(): Enter, status={}", nextTimekeepingStatus)
        _nextStatusNameLiveData.value = nextTimekeepingStatus.name
    }

    /**
     * idleOnPending only chooses which status is posted when pending submissions block the
     * refresh.
     */
    fun refreshCrewMembers(idleOnPending:Boolean = false) {
        log.debug("refreshCrewMembers(): Enter")
        initialLoad = false
        if(!refreshing) {
            // While submissions are in progress, no request is made and refreshing stays false.
            if(!dataAccess.crewTimekeepingSubmissionsInProgress) {
                refreshing = true
                _status.value = StatusEvent(Status.REFRESHING_CREW_MEMBERS)
                // The tag matches the one cancelled in onCleared, so this request can be cancelled
                // when the view model is cleared.
                cabApiClient.getCrewTimekeepingState("CrewTimekeepingCrewChooserFragmentViewModel", requestListener, false, true, true, false)
            } else {
                log.warn("refreshCrewMembers(): Submissions in pending - cannot refresh")
                if(idleOnPending) {
                    _status.value = StatusEvent(Status.IDLE)
                } else {
                    _status.value = StatusEvent(Status.SUBMISSIONS_PENDING)
                }
            }
        } else {
            log.warn("refreshCrewMembers(): Already refreshing")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any outstanding request by tag so requestListener is not called after the view
        // model is gone.
        TransportManager.getInstance().cancelRequest("CrewTimekeepingCrewChooserFragmentViewModel")
    }

    /**
     * Loads on IO, sorts on Default, then publishes on the main dispatcher used by viewModelScope.
     * IDLE is posted before the optional callback runs.
     */
    fun readCrewMembers(searchName:String? = null, callback:(() -> Unit)? = null) {
        viewModelScope.launch {
            log.debug("readCrewMembers(): Enter")
            // This local shadows the crewMembers property, so the checked list is left untouched.
            val crewMembers = withContext(Dispatchers.IO) {
                loadCrewMemberContainers(searchName)
            }
            log.debug("readCrewMembers(): Sorting")
            // Next status candidates first, then by crew member name.
            val sortedMembers = withContext(Dispatchers.Default) {
                sortCrewMemberContainers(crewMembers)
            }
            log.debug("readCrewMembers(): Sorting done")
            _crewMembersLiveData.value = sortedMembers
            _status.value = StatusEvent(Status.IDLE)
            log.debug("readCrewMembers(): Done")
            callback?.invoke()
        }
    }

    /**
     * Saves the form data on IO only if it is non-null. It then sets multiFormPending and
     * re-enters the private loop with the groups and formCount left by the earlier run.
     */
    fun submitCrewStatsusWithFormData(formDataJson:String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                formDataJson?.let {
                    submitCrewTimekeepingFormData(formDataJson)
                }
            }
            log.debug("submitCrewStatsusWithFormData(): Calling submitCrewStatus()")
            multiFormPending = true
            submitCrewStatus()
        }
    }

    /**
     * Public entry point. An empty selection posts ERROR_NO_CREW_SELECTED and leaves all
     * submission state unchanged.
     */
    fun submitCrewStatus(crewMemberContainers: List<CrewMemberContainer>) {
        viewModelScope.launch {
            log.debug("submitCrewStatus(): Enter, crew size={}", crewMemberContainers.size)
            if (crewMemberContainers.isEmpty()) {
                log.error("submitCrewStatus(): No crew members chosen")
                _status.value = StatusEvent(Status.ERROR_NO_CREW_SELECTED)
                return@launch
            }
            // Captured once, so every event in this batch carries the same timestamp.
            val nextStatusTimestamp: DateTime = DateTime.now()
            log.debug("submitCrewStatus(): Creating timekeeping events")
            val timekeepingEvents: List<TimekeepingEvent> =
                withContext(Dispatchers.Default) {
                    // Creates one event per container, in selection order.
                    crewMemberContainers.map { crewMemberContainer ->
                        val timekeepingEvent = TimekeepingEvent().apply {
                            crewUserId = crewMemberContainer.crewMember.id
                            timestamp = nextStatusTimestamp
                            statusId = nextTimekeepingStatus.statusId
                            isRoot = nextTimekeepingStatus.root
                            isPaid = nextTimekeepingStatus.paid
                            isStart = nextTimekeepingStatus.start
                            // If this is a root start event, this is a new timekeep.
                            if (isRoot && isStart) {
                                // dataAccess.newEntityId is read once per event in this branch.
                                sessionId = dataAccess.newEntityId
                                companyModuleId = nextTimekeepingStatus.companyModuleId
                                moduleVersion = nextTimekeepingStatus.moduleVersion
                            } else {
                                // All other events take the session ID and module data of the member's current session.
                                sessionId = crewMemberContainer.timekeepingSession.sessionId
                                companyModuleId = crewMemberContainer.timekeepingSession.companyModuleId
                                moduleVersion = crewMemberContainer.timekeepingSession.moduleVersion
                            }
                        }
                        timekeepingEvent
                    }
                }
            log.debug("submitCrewStatus(): Grouping timekeeping events")
            // Copied into a mutable map so the loop can remove groups as they finish. toMutableMap
            // keeps the grouping's iteration order, which sets the order the groups are processed
            // in.
            timekeepingEventsMapByModuleVersion =
                withContext(Dispatchers.Default) {
                    groupTimekeepingEventsByModuleVersion(timekeepingEvents)
                }.toMutableMap()
            // Next begins loop, which is a loop over all timekeeping events we've created,
            // grouped by module type.
            // If the next status is a root status, we may be entering a workflow. We need to
            // guarantee that we can support the form engine, if there is one which we can't
            // handle, we abort this operation.
            var abort = false
            // Counts the forms to be shown, for the multi-form dialogs.
            formCount = 0
            // Reset together with formCount so state from an earlier submission cannot leak into
            // this one.
            multiFormPending = false
            // Only root statuses are checked. For other statuses formCount stays 0, and the loop
            // runs without the multi-form dialogs.
            if (nextTimekeepingStatus.root) {
                withContext(Dispatchers.IO) {
                    // Check the root forms of every module involved and count the end forms.
                    for ((_, timekeepingEvents) in timekeepingEventsMapByModuleVersion) {
                        // Each group's definition is looked up with its first event's module id
                        // and version.
                        val firstEvent: TimekeepingEvent = timekeepingEvents.first()
                        val timekeepingDefinition =
                            dataAccess.getModuleTimekeeingDefinition(
                                firstEvent.companyModuleId, firstEvent.moduleVersion
                            )
                        // Start statuses only check start form support and never increment
                        // formCount.
                        if (nextTimekeepingStatus.start) {
                            if (timekeepingDefinition.root.startForm != null) {
                                if (!timekeepingDefinition.root.startForm!!.isEngineVersionSupported) {
                                    log.error(
                                        "submitCrewStatus(): Crew timekeeping start status change aborted due to form engine version not supported - {}",
                                        timekeepingDefinition.root.startForm!!.engineVersionsStr
                                    )
                                    // Switches to the main thread because it posts status from
                                    // inside the IO block.
                                    withContext(Dispatchers.Main) {
                                        reportFormEngineVersionError()
                                    }
                                    abort = true
                                    // break leaves the for loop, and abort keeps the submission
                                    // loop from starting, so every group remains unsubmitted.
                                    break
                                }
                            }
                        } else {
                            // formCount grows once per module group that has an end form. Two
                            // groups with end forms give formCount 2, so the intro dialog shows
                            // first.
                            if (timekeepingDefinition.root.endForm != null) {
                                if (!timekeepingDefinition.root.endForm!!.isEngineVersionSupported) {
                                    log.error(
                                        "submitCrewStatus(): Crew timekeeping start status change aborted due to form engine version not supported - {}",
                                        timekeepingDefinition.root.endForm!!.engineVersionsStr
                                    )
                                    // Same abort as the start case, except the error status is
                                    // posted directly.
                                    withContext(Dispatchers.Main) {
                                        _status.value =
                                            StatusEvent(Status.TIMEKEEPING_FORM_ENGINE_VERSION_ERROR)
                                    }
                                    abort = true
                                    break
                                }
                                // We know we're going to have a form, because there is an end form definition.
                                formCount++
                            }
                            // Remember the module definition for the end events of this module.
                            moduleDefinitions.putIfAbsent(
                                buildModuleKey(firstEvent.companyModuleId, firstEvent.moduleVersion),
                                timekeepingDefinition
                            )
                        }
                    }
                }
            }
            log.debug("submitCrewStatus(): Done")
            // The loop starts only when every root form passed the engine version check.
            if (!abort) submitCrewStatus()
        }
    }

    /**
     * Each pass looks at the first remaining group. An empty map posts SUBMISSION_COMPLETE.
     * Otherwise the pass either posts a dialog or form status and stops with the group kept, or
     * submits the group on IO, removes it and continues. The loop exits only through these breaks.
     */
    private suspend fun submitCrewStatus() {
        log.debug("submitCrewStatus(): Enter")
        loop@while(true) {
            when {
                timekeepingEventsMapByModuleVersion.isEmpty() -> {
                    log.debug("submitCrewStatus(): All submissions complete")
                    _status.value = StatusEvent(Status.SUBMISSION_COMPLETE)
                    break
                }
                else -> {
                    // Entry order follows the map's iteration order, so groups are handled in
                    // insertion order.
                    firstTimekeepingEventMapEntry = timekeepingEventsMapByModuleVersion.entries.first()
                    firstTimekeepingEvent = firstTimekeepingEventMapEntry.value.first()
                    log.debug("submitCrewStatus(): companyModuleId={}, version={}", firstTimekeepingEvent.companyModuleId, firstTimekeepingEvent.moduleVersion)
                    when {
                        // The intro dialog appears only on a fresh run with more than one form,
                        // before any form is shown.
                        !multiFormPending && formCount>1 -> {
                            log.debug("submitCrewStatus(): ${formCount} forms detected - showing intro msg")
                            _status.value = StatusEvent(Status.SHOW_MULTI_FORM_INTRO_DIALOG)
                            break@loop
                        }
                        // When checkModuleVersion accepts the group's module id and version, the
                        // status's own hasForm flag decides. Otherwise the cached definition from
                        // moduleDefinitions decides.
                        nextTimekeepingStatus!!.checkModuleVersion(firstTimekeepingEvent.companyModuleId, firstTimekeepingEvent.moduleVersion) -> {
                            log.debug("submitCrewStatus(): Using current timekeeping module definition, hasForm={}, root={}", nextTimekeepingStatus!!.hasForm, nextTimekeepingStatus!!.root)
                            when {
                                nextTimekeepingStatus!!.hasForm && nextTimekeepingStatus!!.root -> { // timekeeping module has form and is root, so the form has to be shown first
                                    when {
                                        // When resuming with several forms, the next-form dialog
                                        // is posted instead of the form. Clearing multiFormPending
                                        // means a later pass without resuming posts SHOW_FORM.
                                        multiFormPending && formCount > 1 -> {
                                            log.debug("submitCrewStatus(): Showing next form msg")
                                            multiFormPending = false
                                            _status.value = StatusEvent(Status.SHOW_MULTI_FORM_DIALOG)
                                        }
                                        else -> {
                                            log.debug("submitCrewStatus(): Form available - showing")
                                            _status.value = StatusEvent(Status.SHOW_FORM)
                                        }
                                    }
                                    break@loop
                                }
                                else -> {
                                    log.debug("submitCrewStatus(): Form not available - submitting events")
                                    withContext(Dispatchers.IO) {
                                        submitFirstEventGroupWithCurrentDefinition()
                                    }
                                    // Removing the key after submission keeps the loop moving
                                    // toward the empty-map exit.
                                    timekeepingEventsMapByModuleVersion.remove(firstTimekeepingEventMapEntry.key)
                                }
                            }
                        }
                        else -> {
                            // With no cached definition this is null, so hasForm becomes false and
                            // the group is submitted without a form.
                            val moduleDefinition = getModuleDefinition(firstTimekeepingEvent.companyModuleId, firstTimekeepingEvent.moduleVersion)
                            // Start events look for a root start form and all other events look
                            // for a root end form, matching the counting done in the public
                            // submitCrewStatus.
                            val hasForm = if(firstTimekeepingEvent.isStart) {
                                moduleDefinition?.root?.startForm != null
                            } else {
                                moduleDefinition?.root?.endForm != null
                            }
                            log.debug("submitCrewStatus(): Using old timekeeping module definition, hasForm={}, root={}", hasForm, nextTimekeepingStatus!!.root)
                            when {
                                hasForm && nextTimekeepingStatus!!.root -> { // timekeeping module has form and is root, so the form has to be shown first
                                    when {
                                        multiFormPending && formCount > 1 -> {
                                            log.debug("submitCrewStatus(): Showing next form msg")
                                            multiFormPending = false
                                            _status.value = StatusEvent(Status.SHOW_MULTI_FORM_DIALOG)
                                        }
                                        else -> {
                                            log.debug("submitCrewStatus(): Form available - showing")
                                            _status.value = StatusEvent(Status.SHOW_FORM)
                                        }
                                    }
                                    break@loop
                                }
                                else -> {
                                    log.debug("submitCrewStatus(): Form not available - submitting events")
                                    withContext(Dispatchers.IO) {
                                        submitFirstEventGroupWithOldDefinition()
                                    }
                                    // Removing the key here, as in the other branch, keeps the
                                    // loop moving toward completion.
                                    timekeepingEventsMapByModuleVersion.remove(firstTimekeepingEventMapEntry.key)
                                }
                            }
                        }
                    }
                }
            }
            // loop back and submit the next event set
        }
    }

    companion object {
        /**
         * A single logger named after the class, shared by every instance and by requestListener.
         */
        internal val log: Logger = LoggerFactory.getLogger(CrewTimekeepingCrewChooserFragmentViewModel::class.java)
    }

}
