/*
 * Backs a RecyclerView that searches a custom list through a remote API. While the list is empty
 * or loading it shows one placeholder row; otherwise it shows one row per fetched data row. Typed
 * input reaches filter, which either searches at once or holds the value in savedSearchValue and
 * starts a two-second handler delay. The value is replayed through filter when that delay ends or
 * when the next response succeeds. Each search clears the rows and asks for page zero,
 * requestListener appends each returned page, the OnScrollListener asks for the next page near the
 * bottom, and cancel drops pending delays, the tagged request and any held value.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.os.Handler
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.CustomListData
import com.sollaren.customappbuilder.models.CustomListDataRow
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

import org.slf4j.LoggerFactory

class CustomCustomListSearchAdapter(
        context: Context,
        private val id: Long,
        private val searchColumnIndex: Int,
        private val version: String,
        private val layoutManager: LinearLayoutManager,
        private val listener: ClickListener,
        private val emptyView: View,
        private val loadingProgressView: View): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Latest typed value held back while a delay or request is pending; each save overwrites it,
     * so only the last one is replayed, and it is cleared before the replay.
     */
    private var savedSearchValue: String? = null
    /**
     * Set by requestDataFromApi and cleared on success, error or cancel; while true, typed input
     * is held back and scrolling requests no page.
     */
    private var apiRequestInProgress = false
    private var data = mutableListOf<CustomListDataRow>()
    private var lastSearchValue = ""
    /**
     * Zero-based page of the next request; reset by clearListData and incremented only when a page
     * returns at least one row.
     */
    private var pageIndex = FIRST_PAGE_INDEX
    /**
     * Lets one threshold crossing request one page. It is cleared when a page load is posted and
     * set again by a non-empty page, an error or clearListData, so an empty page after a scroll
     * load stops further paging.
     */
    private var allowPageLoading = true
    private var scannerUsed = false
    /**
     * START means the next held-back value begins a delay, IN_PROGRESS means a delay is running,
     * and IDLE means the delay ended, so the next typed value runs at once unless a request is in
     * flight.
     */
    private var filterDelayState = FilterDelayState.START
    private var listState = ListState.EMPTY
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0
    private val idLabel = context.getString(R.string.id_label)
    /**
     * Looked up once at construction; its definition supplies the unique column index used when
     * binding rows.
     */
    private val customList = DataAccess.getInstance().getCustomList(id)
    /**
     * Created without a Looper argument, so it posts to the thread that builds the adapter; it
     * carries both the filter delay and posted page loads, and cancel clears both.
     */
    private val handler: Handler = Handler()
    /**
     * True until the first filter call runs, so the first search is sent at once instead of
     * waiting for the delay.
     */
    private var forceFilter = true

    companion object {
        private val Log = LoggerFactory.getLogger(CustomCustomListSearchAdapter::class.java)

        /**
         * Same tag is passed to getCustomListData and cancelRequest, so cancel can find the
         * in-flight request.
         */
        private const val CUSTOM_LIST_REQUEST = "custom_list_request"
        private const val VIEW_TYPE_EMPTY = 100
        private const val VIEW_TYPE_LOADING = 101
        private const val VIEW_TYPE_DATA = 102
        private const val FIRST_PAGE_INDEX = 0
        private const val PAGE_SIZE = 20
        private const val LIST_SCROLL_LOAD_THRESHOLD = 5
        private const val FILTER_DELAY_MS = 2000L
    }

    enum class FilterDelayState {
        IDLE,
        START,
        IN_PROGRESS
    }

    /**
     * EMPTY and LOADING each render a single placeholder row; only NORMAL renders data rows.
     */
    enum class ListState {
        EMPTY,
        LOADING,
        NORMAL
    }

    interface ClickListener {
        fun onClick(row: CustomListDataRow)
    }

    inner class ItemHolder(val view: LinearLayout): RecyclerView.ViewHolder(view), View.OnClickListener {
        val searchText: TextView = view.findViewById(R.id.listRowCustomListSearchText)
        val searchId: TextView = view.findViewById(R.id.listRowCustomListSearchId)

        init {
            view.setOnClickListener(this)
        }

        /**
         * Uses the row stored in the view tag by onBindViewHolder. The search length is reported
         * only for typed, non-empty searches: typed "abc" reports true and 3, while scanner input
         * reports false and 0. cancel then stops any pending delay or request.
         */
        override fun onClick(view: View) {
            listener.onClick(view.tag as CustomListDataRow)
            val searchTextLengthUsed = !scannerUsed && lastSearchValue.isNotEmpty()
            val searchTextLength = if (searchTextLengthUsed) {
                lastSearchValue.length
            } else {
                0
            }
            Analytics.customListSelection(
                    pageIndex,
                    scannerUsed,
                    searchTextLengthUsed,
                    searchTextLength)
            cancel()
        }
    }

    /**
     * Wraps the emptyView or loadingProgressView instance passed to the constructor.
     */
    inner class SimpleViewHolder(val view: View): RecyclerView.ViewHolder(view)

    private val requestListener = object: RequestListener {
        override fun onRequestProgress(message: String) {
        }

        override fun onRequestSuccess(responseInfo: Any) {
            // Locks the adapter, the same monitor as the @Synchronized filter, so a response and a
            // filter call do not interleave.
            synchronized(this@CustomCustomListSearchAdapter) {
                val customListData = responseInfo as CustomListData
                Log.debug("onRequestSuccess(): Received rows={}", customListData.data.size)
                when {
                    // On a version mismatch the page is discarded, the held value is dropped and
                    // pageIndex is not advanced.
                    customListData.version != version -> {
                        Utilities.showMessage(
                                context,
                                context.getString(R.string.custom_list_version_error))
                        Log.error("onRequestSuccess(): Definition version {} != data version {}",
                                version, customListData.version)
                        apiRequestInProgress = false
                        savedSearchValue = null
                        filterDelayState = FilterDelayState.START
                    }
                    else -> {
                        // An empty page leaves allowPageLoading as it was.
                        if (customListData.data.isNotEmpty()) {
                            data.addAll(customListData.data)
                            pageIndex++
                            allowPageLoading = true
                            notifyDataSetChanged()
                        } else {
                            Log.debug("onRequestSuccess(): No more page requests allowed")
                        }
                        Log.debug("onRequestSuccess(): Total rows={}", data.size)
                        apiRequestInProgress = false
                        // The held value is cleared before the replay so filter can hold it again.
                        // filter runs it at once only when filterDelayState is IDLE; otherwise it
                        // is held until the running delay ends.
                        savedSearchValue?.let {
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("onRequestSuccess(): Saved search value={}", it)
                            } else {
                                Log.debug("onRequestSuccess(): Saved search value={}", "***")
                            }
                            savedSearchValue = null
                            filter(it)
                        }
                        // Resetting to START lets the next held-back value start a fresh delay.
                        filterDelayState = FilterDelayState.START
                    }
                }
                // If a replayed filter started a new request, the list stays in LOADING; otherwise
                // the rows become visible.
                if (listState != ListState.NORMAL && !apiRequestInProgress) {
                    setListState(ListState.NORMAL)
                }
            }
        }

        /**
         * The message depends on the error kind, and the unauthorized/forbidden/gone case also
         * records the error through DataAccess. A null error shows no message, but the state below
         * is still reset; savedSearchValue is left as it is.
         */
        override fun onRequestError(e: TransportError?) {
            e?.let {
                when {
                    it.isCustomListDefinitionNotExistError() -> {
                        Utilities.showMessage(
                                context,
                                context.getString(R.string.custom_list_not_found))
                    }
                    it.isCustomListFilterNotTextError() -> {
                        Utilities.showMessage(
                                context,
                                context.getString(R.string.custom_list_filter_error))
                    }
                    it.isUnauthroizedOrForbiddenOrGone() -> {
                        Utilities.showMessage(
                                context,
                                it.toString())
                        DataAccess.getInstance().saveLoginError(it)
                    }
                    else -> {
                        Utilities.showMessage(
                                MainApp.getAppContext(),
                                it.toString())
                    }
                }
            }
            apiRequestInProgress = false
            allowPageLoading = true
            filterDelayState = FilterDelayState.START
            setListState(ListState.NORMAL)
        }
    }

    /**
     * Drops every row and restarts paging at page zero; setListState also notifies the
     * RecyclerView.
     */
    private fun clearListData() {
        data.clear()
        pageIndex = FIRST_PAGE_INDEX
        allowPageLoading = true
        setListState(ListState.EMPTY)
    }

    /**
     * Defaults to lastSearchValue and the current pageIndex, so a scroll load repeats the active
     * search for the next page. For example, after two non-empty pages it requests page 2 with
     * PAGE_SIZE 20. The search value is masked in logs outside internal builds.
     */
    private fun requestDataFromApi(searchValue: String = lastSearchValue, showLoadingView: Boolean = true) {
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("requestDataFromApi():" +
                    " searchValue={}," +
                    " searchColumnIndex={}," +
                    " pageIndex={}," +
                    " pageSize={}",
                    searchValue,
                    searchColumnIndex,
                    pageIndex,
                    PAGE_SIZE)
        } else {
            Log.debug("requestDataFromApi():" +
                    " searchValue={}," +
                    " searchColumnIndex={}," +
                    " pageIndex={}," +
                    " pageSize={}",
                    "***",
                    searchColumnIndex,
                    pageIndex,
                    PAGE_SIZE)
        }
        // The LOADING state replaces all rows with one placeholder; scroll loads pass false so the
        // existing rows stay visible.
        if (showLoadingView) {
            setListState(ListState.LOADING)
        }
        apiRequestInProgress = true
        TransportManager.getInstance().cabApiClient.getCustomListData(
                CUSTOM_LIST_REQUEST,
                id,
                searchColumnIndex,
                searchValue,
                pageIndex,
                PAGE_SIZE,
                requestListener)
    }

    /**
     * When the delay ends, the state becomes IDLE and any held value is replayed. If a request is
     * still in flight at that point, filter holds the value again and the request's success
     * replays it.
     */
    private fun startFilterDelay() {
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("startFilterDelay: Starting delay, savedSearchValue={}", savedSearchValue)
        } else {
            Log.debug("startFilterDelay: Starting delay, savedSearchValue={}", "***")
        }
        filterDelayState = FilterDelayState.IN_PROGRESS
        handler.postDelayed(object: Runnable {
            override fun run() {
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("startFilterDelay: Delay complete, savedSearchValue={}", savedSearchValue)
                } else {
                    Log.debug("startFilterDelay: Delay complete, savedSearchValue={}", "***")
                }
                filterDelayState = FilterDelayState.IDLE
                savedSearchValue?.let {
                    savedSearchValue = null
                    filter(it)
                }
            }
        }, FILTER_DELAY_MS)
    }

    /**
     * Removes every callback on the handler, including posted page loads; listState and
     * forceFilter are not changed.
     */
    fun cancel() {
        Log.debug("cancel(): Enter")
        handler.removeCallbacksAndMessages(null)
        TransportManager.getInstance().cancelRequest(CUSTOM_LIST_REQUEST)
        filterDelayState = FilterDelayState.START
        apiRequestInProgress = false
        savedSearchValue = null
    }

    /**
     * Example: the first call with "a" runs because forceFilter is true. "ab" typed while that
     * request is in flight is held, and a delay starts. "abc" typed within two seconds overwrites
     * the held value without starting a second delay, and it runs once the delay ends and no
     * request is pending. Scanner input always runs at once.
     */
    @Synchronized
    fun filter(searchValue: String = "", scannerUsed: Boolean = false) {
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("filter(): searchValue={}, scannerUsed={}, forceFilter={}, filterDelayState={}, apiRequestInProgress={}",
                    searchValue,
                    scannerUsed,
                    forceFilter,
                    filterDelayState.name,
                    apiRequestInProgress)
        } else {
            Log.debug("filter(): searchValue={}, scannerUsed={}, forceFilter={}, filterDelayState={}, apiRequestInProgress={}",
                    "***",
                    scannerUsed,
                    forceFilter,
                    filterDelayState.name,
                    apiRequestInProgress)
        }
        // Recorded for the analytics reported in ItemHolder.onClick.
        this.scannerUsed = scannerUsed
        if (!scannerUsed && !forceFilter && (
                        filterDelayState == FilterDelayState.START ||
                        filterDelayState == FilterDelayState.IN_PROGRESS ||
                        apiRequestInProgress)) {
            Log.debug("filter(): Saving search value")
            this.savedSearchValue = searchValue
            if (filterDelayState == FilterDelayState.START) {
                startFilterDelay()
            }
        } else {
            Log.debug("filter(): Running filter")
            // Old rows are cleared and notified before the request is sent. lastSearchValue is
            // then stored for later page loads, and forceFilter is dropped so later typed input
            // goes through the delay.
            clearListData()
            notifyDataSetChanged()
            requestDataFromApi(searchValue)
            lastSearchValue = searchValue
            forceFilter = false
        }
    }

    /**
     * Returns a single placeholder row for EMPTY and LOADING; in NORMAL it returns data.size,
     * which may be zero.
     */
    override fun getItemCount(): Int {
        return when(listState) {
            ListState.EMPTY, ListState.LOADING -> 1
            else -> data.size
        }
    }

    /**
     * The type depends only on listState, never on position.
     */
    override fun getItemViewType(position: Int): Int {
        return when(listState) {
            ListState.EMPTY -> VIEW_TYPE_EMPTY
            ListState.LOADING -> VIEW_TYPE_LOADING
            else -> VIEW_TYPE_DATA
        }
    }

    /**
     * Returns a new listener on each call; it reads the layoutManager passed to the constructor.
     */
    fun getOnScrollListener(): OnScrollListener {
        return OnScrollListener()
    }

    /**
     * Placeholder holders need no binding. The id line is set only when the searched column is not
     * the unique column, and a row with no id value shows the label alone.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val row = data[position]
            val fieldValue = row.getValueByIndex(searchColumnIndex)
            if (fieldValue != null) {
                holder.searchText.text = fieldValue.value

                // Display the id of the field if it is NOT the searching field
                val idIndex = customList.definition.uniqueColumnIndex
                if (fieldValue.columnIndex != idIndex) {
                    val idFieldValue = row.getValueByIndex(idIndex)
                    if (idFieldValue != null) {
                        holder.searchId.text = "$idLabel ${idFieldValue.value}"
                        holder.searchId.visibility = View.VISIBLE
                    } else {
                        holder.searchId.text = idLabel
                    }
                }
            } else {
                holder.searchText.text = ""
                holder.searchId.text = ""
            }

            holder.view.tag = row
        }
    }

    /**
     * Placeholder holders reuse the same view instances on each call instead of inflating new
     * ones.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when(viewType) {
            VIEW_TYPE_LOADING -> viewHolder = SimpleViewHolder(loadingProgressView)
            VIEW_TYPE_EMPTY -> viewHolder = SimpleViewHolder(emptyView)
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.list_row_custom_list_search, parent, false) as LinearLayout
                viewHolder = ItemHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * Always notifies a full data set change, because the item count and view type both follow
     * listState.
     */
    fun setListState(listState: ListState) {
        this.listState = listState
        notifyDataSetChanged()
    }

    inner class OnScrollListener: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }

        /**
         * Acts only on downward scrolls. For example, with 4 children, first visible position 12
         * and 20 items, 16 >= 15, so the next page is posted. allowPageLoading is cleared
         * immediately so further scroll events post nothing until the page arrives.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (allowPageLoading && !apiRequestInProgress && dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                if (visibleItemCount + pastVisibleItems >= totalItemCount - LIST_SCROLL_LOAD_THRESHOLD) {
                    Log.debug("onScrolled(): Scrolling threshold reached - loading next page")
                    handler.post(object: Runnable {
                        override fun run() {
                            requestDataFromApi(showLoadingView = false)
                        }
                    })
                    allowPageLoading = false
                }
            }
        }
    }
}
