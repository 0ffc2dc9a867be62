package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.models.CrewMemberContainer
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.TimekeepingEvent
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CrewTimekeepingCrewChooserFragmentViewModel constructor(
    // Needed to interact with the data interface
    val dataAccess: DataAccess
) : BaseViewModel() {

    // Holds the module timekeeping definitions for the timekeeping events found in timekeepingEventsMapByModuleVersion, the key is the companyModuleId and moduleVersion.
    private val moduleDefinitionsOf = ConcurrentHashMap<String, TimekeepingModuleDefinition>()

    private var formCount = 0

    /**
     * Builds one timekeeping event per chosen crew member for nextTimekeepingStatus, groups them,
     * checks form engine support for root statuses, then processes the crew status queue unless a
     * check failed.
     */
    fun submitCrewStatus(crewMemberContainers: List<CrewMemberContainer>) {
        viewModelScope.launch {
            log.debug("submitCrewStatus(): Enter, crew size={}", crewMemberContainers.size)
            // An empty selection reports an error and leaves the grouped map and the queue
            // untouched.
            if (crewMemberContainers.isEmpty()) {
                log.error("submitCrewStatus(): No crew members chosen")
                // viewModelScope runs on the main dispatcher, so the LiveData value can be set
                // directly here.
                statusLiveDataMutable.value = Event(Status.ERROR_NO_CREW_SELECTED)
                return@launch
            }
            // Taken once so every member's event carries the same timestamp.
            val nextStatusTimestamp: CustomDateTime = CustomDateTime.now()
            log.debug("submitCrewStatus(): Creating timekeeping events")
            val timekeepingEvents: List<TimekeepingEvent> =
                withContext(Dispatchers.Default) {
                    crewMemberContainers.map { crewMemberContainer ->
                        val timekeepingEvent = TimekeepingEvent().apply {
                            crewUserId = crewMemberContainer.crewMember.id
                            timestamp = nextStatusTimestamp
                            statusId = nextTimekeepingStatus.statusId
                            isRoot = nextTimekeepingStatus.root
                            paid = nextTimekeepingStatus.paid
                            isStart = nextTimekeepingStatus.start
                            // If this is a root start event, this is a new timekeep.
                            if (isRoot && isStart) {
                                // Only a root start event opens a session, so only it takes a
                                // session ID from dataAccess instead of the member's current
                                // session.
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
            // Replaces the map from any earlier submission rather than merging into it.
            timekeepingEventsMapByModuleVersion =
                withContext(Dispatchers.Default) {
                    timekeepingEvents.groupTimekeepingEvents()
                }.toMap()
            // Next begins loop, which is a loop over all timekeeping events we've created,
            // grouped by module type.
            // If the next status is a root status, we may be entering a workflow. We need to
            // guarantee that we can support the form engine, if there is one which we can't
            // handle, we abort this operation.
            var abort = false
            // Non-root statuses skip the form engine checks and go straight to the queue.
            if (nextTimekeepingStatus.root) {
                withContext(Dispatchers.IO) {
                    // Check the root forms of every module involved and count the end forms.
                    for ((_, timekeepingEvents) in timekeepingEventsMapByModuleVersion) {
                        // One definition lookup per group, using the first event's module data for
                        // the whole group.
                        val dt: TimekeepingEvent = timekeepingEvents.first()
                        val tkd =
                            dataAccess.getModuleTimekeeingDefinition(
                                dt.companyModuleId, dt.moduleVersion
                            )
                        // Start statuses only check the start form; definitions are stored and end
                        // forms counted only on the end path.
                        if (nextTimekeepingStatus.start) {
                            if (tkd.root.startForm != null) {
                                if (!tkd.root.startForm!!.isEngineVersionSupported) {
                                    log.error(
                                        "submitCrewStatus(): Crew timekeeping start status change aborted due to form engine version not supported - {}",
                                        tkd.root.startForm!!.engineVersionsStr
                                    )
                                    // The error must be shown on the main thread because this
                                    // block runs on the IO dispatcher.
                                    withContext(Dispatchers.Main) {
                                        showStartFormEngineVersionError()
                                    }
                                    abort = true
                                    // The first unsupported module stops the loop, so later
                                    // modules are not checked.
                                    break
                                }
                            }
                        } else {
                            if (tkd.root.endForm != null) {
                                if (!tkd.root.endForm!!.isEngineVersionSupported) {
                                    log.error(
                                        "submitCrewStatus(): Crew timekeeping start status change aborted due to form engine version not supported - {}",
                                        tkd.root.endForm!!.engineVersionsStr
                                    )
                                    withContext(Dispatchers.Main) {
                                        statusLiveDataMutable.value =
                                            Event(Status.TIMEKEEPING_FORM_ENGINE_VERSION_ERROR)
                                    }
                                    abort = true
                                    break
                                }
                                // We know we're going to have a form, because there is an end form definition.
                                formCount++
                            }
                            // Remember the module definition for the end events of this module.
                            moduleDefinitionsOf.putIfAbsent(
                                buildModuleKeyFor(dt.companyModuleId, dt.moduleVersion),
                                tkd
                            )
                        }
                    }
                }
            }
            log.debug("submitCrewStatus(): Done")
            // A single unsupported form engine in any module blocks the status change for the
            // whole crew.
            if (!abort) processCrewStatusQueue()
        }
    }
}
