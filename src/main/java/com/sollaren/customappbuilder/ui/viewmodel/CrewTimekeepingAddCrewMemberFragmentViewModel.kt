/*
 * Searches crew members page by page and adds a chosen one to the crew. Search and next-page
 * requests go through a conflated channel read by one coroutine, which calls the API client.
 * Results and errors come back through searchListener, which updates the page state, the LiveData
 * values and errorMessage. The searching flag is set before each search call and cleared by the
 * listener, and the reader waits on it, so only one search call is in flight at a time. Adding a
 * member calls the API client directly, and addListener turns the outcome into status events.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.CrewMemberAddRequest
import com.sollaren.customappbuilder.models.CrewMemberSearchResult
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.att.workforcemanager.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SuppressLint("StaticFieldLeak")
class CrewTimekeepingAddCrewMemberFragmentViewModel(private val context: Context,
                                                    val dataAccess: IDataAccess,
                                                    private val cabApiClient: ICabApiClient
) : ViewModel() {

    /**
     * Posted to observers wrapped in StatusEvent: the SEARCH_ values come from
     * searchCrewMembersData and searchListener, and the ADD_ values from addCrewMember and
     * addListener.
     */
    enum class Status {
        IDLE,
        SEARCH_START,
        SEARCH_FINISHED,
        SEARCH_ERROR,
        ADD_CREW_MEMBER,
        ADD_CREW_MEMBER_FINISHED,
        ADD_CREW_MEMBER_ERROR
    }

    /**
     * Requests carried by searchChannel: Search brings new filter text, while LoadNextPageRequest
     * reuses searchText.
     */
    sealed class SearchRequest {
        class LoadNextPageRequest : SearchRequest()
        data class Search(val text: String) : SearchRequest()
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CrewTimekeepingAddCrewMemberFragmentViewModel::class.java)
    }

    /**
     * Set before SEARCH_ERROR or ADD_CREW_MEMBER_ERROR is posted, so observers can read it when
     * that status arrives; a null error leaves the previous value in place.
     */
    var errorMessage: String? = null
    private val statusData = MutableLiveData<StatusEvent<Status>>()
    private val searchResultsData = MutableLiveData<Array<CrewMemberSearchResult>>()
    val status: LiveData<StatusEvent<Status>>
        get() = statusData
    val searchResults: LiveData<Array<CrewMemberSearchResult>>
        get() = searchResultsData
    /**
     * Zero-based page sent to the API. For example, a new search asks for page 0; if 20 rows come
     * back it becomes 1, and the next page request asks for page 1.
     */
    private var pageIndex: Int = 0
    /**
     * True from the moment a search call is sent until searchListener gets a callback.
     */
    private var searching: Boolean = false
    /**
     * Set when a page comes back empty; it blocks further page requests until a new search resets
     * it.
     */
    private var reachedEnd: Boolean = false
    /**
     * False once a search has been sent, which makes the next search wait 2000 ms after the
     * running one finishes; the first search skips that wait.
     */
    private var ready = true
    private var searchText: String = ""
    /**
     * Compared by identity in the reader loop, so a Search that is superseded before it runs is
     * dropped.
     */
    private var latestSearchRequest: SearchRequest.Search? = null

    /**
     * CONFLATED keeps only the newest unread request, so send never suspends and older unread
     * requests are replaced.
     */
    private val searchChannel: Channel<SearchRequest> by lazy { Channel<SearchRequest>(Channel.CONFLATED) }

    init {
        // The reader runs until viewModelScope is cancelled.
        processSearchCrewMembersRequests()
    }

    private fun searchCrewMembersData(searchValue: String,
                                      gotoFirstPage: Boolean) {

        // Full search text is logged only when isCabInternal returns true; otherwise it is masked.
        if (BuildConfigUtils.isCabInternal()) {
            logger.debug("searchCrewMembers(): searchValue={}, gotoFirstPage={}, pageIndex={}", searchValue, gotoFirstPage, pageIndex)
        } else {
            logger.debug("searchCrewMembers(): searchValue=***, gotoFirstPage={}, pageIndex={}", gotoFirstPage, pageIndex)
        }

        // Set before the call so that loadNextPage and the reader loop see a search in flight.
        searching = true

        // A new search starts again from page 0 and clears reachedEnd; a next-page call keeps the
        // current pageIndex.
        if (gotoFirstPage) {
            statusData.value = StatusEvent(Status.SEARCH_START)
            pageIndex = 0
            reachedEnd = false
        }
        // The tag string is the one onCleared cancels; each page asks for 20 rows matched on
        // "fullname".
        cabApiClient.getCrewMembersSearchData("CrewTimekeepingUserAddFragmentViewModel",
                "fullname", searchValue, pageIndex, 20, searchListener)
    }

    fun loadNextPage() {
        // This is an early filter only; the reader checks again because the state can change
        // before the request is read.
        if (!reachedEnd && !searching) {
            viewModelScope.launch {
                searchChannel.send(SearchRequest.LoadNextPageRequest())
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels every pending request sent under this tag, both searches and adds.
        TransportManager.getInstance().cancelRequest("CrewTimekeepingUserAddFragmentViewModel")
    }

    fun searchCrewMembers(filterText: String = "") {
        val request = SearchRequest.Search(filterText)
        // Stored synchronously before the send, so a later call makes this request stale even if
        // the reader has not taken it yet.
        latestSearchRequest = request
        viewModelScope.launch {
            searchChannel.send(request)
        }
    }

    fun addCrewMember(crewMemberSearchResult: CrewMemberSearchResult) {
        if (BuildConfigUtils.isCabInternal()) {
            logger.debug("addCrewMember(): crewMemberSearchResult={}", crewMemberSearchResult)
        } else {
            logger.debug("addCrewMember(): crewMemberSearchResult Id={}", crewMemberSearchResult.id)
        }
        statusData.value = StatusEvent(Status.ADD_CREW_MEMBER)
        val request = CrewMemberAddRequest(listOf(crewMemberSearchResult.id))
        cabApiClient.addCrewMembers("CrewTimekeepingUserAddFragmentViewModel", addListener, request)
    }

    private fun processSearchCrewMembersRequests() {
        viewModelScope.launch {
            // Requests are handled one at a time, so while a Search waits here, later sends
            // overwrite each other in the channel.
            for (searchRequest in searchChannel) {
                logger.debug("processSearchCrewMembersRequests(): searchRequest={}", searchRequest)
                when (searchRequest) {
                    is SearchRequest.Search -> {
                        // wait for the running search to finish, then search only if no newer search was requested
                        do {
                            // Example trace: a search that arrives while a page call is running
                            // polls every 500 ms. Once searching clears, if an earlier search left
                            // ready false, it waits 2000 ms and then sends only if it is still the
                            // latest request. If it is stale, ready stays true and the next search
                            // skips the wait.
                            if (!searching) {
                                if (!ready) {
                                    ready = true
                                    delay(2000)
                                }
                                // A newer search request makes this one stale.
                                if (latestSearchRequest === searchRequest) {
                                    ready = false
                                    searchCrewMembersData(searchRequest.text,true)
                                    searchText = searchRequest.text
                                }
                                // Leaves the wait loop whether or not the search was sent.
                                break
                            }
                            delay(500)

                        } while (true)
                    }
                    is SearchRequest.LoadNextPageRequest -> {
                        // Checked again because a search may have started or the end been reached
                        // since loadNextPage ran.
                        if (!reachedEnd && !searching) {
                            searchCrewMembersData(searchText,false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Every callback clears searching, which lets the reader loop go on.
     */
    private val searchListener = object : RequestListener {
        override fun onRequestError(e: TransportError?) {
            e?.let {
                // Page-index, page-size and invalid-column errors share fatal_error with the error
                // code; unmatched errors use the error's own text.
                errorMessage = if (it.isTimekeepingModuleNotFound)
                    context.getString(R.string.timekeeping_module_not_found)
                else if (it.isInvalidPageIndexError)
                    context.getString(R.string.fatal_error, it.code)
                else if (it.isInvalidPageSizeError)
                    context.getString(R.string.fatal_error, it.code)
                else if (it.isCrewTimekeepingNotEnabledError)
                    context.getString(R.string.crew_timekeeping_not_enabled)
                else if (it.isTimekeepingCrewEnabledNotSetError)
                    context.getString(R.string.crew_enabled_not_set)
                else if (it.isNotCrewLeaderError)
                    context.getString(R.string.crew_timekeeping_not_crew_leader)
                else if (it.isCrewSearchRequestInvalidColumnError)
                    context.getString(R.string.fatal_error, it.code)
                else if (it.isCrewTimekeepingForbidden)
                    context.getString(R.string.add_user_not_enabled)
                else if (it.isUnauthroizedOrForbiddenOrGone){
                    // Login-related errors are also stored through dataAccess.saveLoginError, and
                    // their own text becomes the message.
                    errorMessage = it.toString()
                    dataAccess.saveLoginError(it)
                    it.toString()
                }
                else
                    it.toString()
            }
            statusData.value = StatusEvent(Status.SEARCH_ERROR)
            searching = false
        }

        override fun onRequestProgress(message: String) {
        }

        override fun onRequestSuccess(result: Any?) {
            // Anything that is not an array of CrewMemberSearchResult is reported as a retryable
            // error.
            if (result is Array<*> && result.isArrayOf<CrewMemberSearchResult>()) {
                val searchResult = result as Array<CrewMemberSearchResult>
                logger.debug("onRequestSuccess(): Received rows={}", searchResult.size)

                // advance the page index while results keep arriving
                val nextPage = (searchResult.isNotEmpty())
                // A short page, such as 7 rows, still advances pageIndex; only an empty page sets
                // reachedEnd, so finding the end costs one more request.
                if (nextPage) {
                    pageIndex ++
                } else {
                    reachedEnd = true
                    logger.debug("onRequestSuccess(): No more page requests allowed")
                }
                // Each value holds only the rows of this page, whether from a new search or a
                // later page.
                searchResultsData.value = searchResult
                statusData.value = StatusEvent(Status.SEARCH_FINISHED)
            } else {
                logger.error("onRequestSuccess(): Result is null or wrong type")
                errorMessage = context.getString(R.string.retryable_error, "")
                statusData.value = StatusEvent(Status.SEARCH_ERROR)
            }
            searching = false
        }
    }


    /**
     * Leaves searching and the page state untouched; it only maps the add outcome to a status and
     * message.
     */
    private val addListener = object : RequestListener {
        override fun onRequestError(e: TransportError?) {
            e?.let {
                // Maps its own set of membership errors, which differs from the set the search
                // listener checks.
                errorMessage = if (it.isTimekeepingModuleNotFound)
                    context.getString(R.string.timekeeping_module_not_found)
                else if (it.isCrewTimekeepingNotEnabledError)
                    context.getString(R.string.crew_timekeeping_not_enabled)
                else if (it.isTimekeepingCrewEnabledNotSetError)
                    context.getString(R.string.crew_enabled_not_set)
                else if (it.isNotCrewLeaderError)
                    context.getString(R.string.crew_timekeeping_not_crew_leader)
                else if (it.isCrewMembersRequestInvalidError)
                    context.getString(R.string.invalid_crew_timkeeping_member_request)
                else if (it.isCrewMemberCannotBeCrewLeaderError)
                    context.getString(R.string.crew_member_cannot_be_crew_leader)
                else if (it.isCrewMemberExceedMaxCrewSizeError)
                    context.getString(R.string.crew_cannot_exceed_max_size)
                else if (it.isCrewMemberMustBeActiveError)
                    context.getString(R.string.crew_memeber_must_be_active)
                else if (it.isCrewTimekeepingForbidden)
                    context.getString(R.string.add_user_not_enabled)
                else if (it.isUnauthroizedOrForbiddenOrGone)
                {
                    errorMessage = it.toString()
                    dataAccess.saveLoginError(it)
                    it.toString()
                }
                else
                    it.toString()
            }
            statusData.value = StatusEvent(Status.ADD_CREW_MEMBER_ERROR)
        }

        override fun onRequestProgress(message: String) {
        }

        override fun onRequestSuccess(result: Any?) {
            logger.debug("addCrewMemberListener(): Crew member added")
            // The result is not read; any successful response counts as added.
            statusData.value = StatusEvent(Status.ADD_CREW_MEMBER_FINISHED)
        }
    }
}
