/*
 * Lets the user search one custom list and sends the chosen row back to the caller by local
 * broadcast. showCustomListSearchScreen checks that the list exists, that its engine version is
 * supported and that network data is available. Only then does it start this activity with the
 * list's ID, column index and version, and register the caller's receiver for
 * CUSTOM_LIST_BROADCAST. onCreate hands those extras to a CustomCustomListSearchAdapter and sends
 * typed text and scanner results into its filter. The activity ends with a single broadcast: a
 * JSON row after a click, read with getSelectedRow, or a search-closed flag after back, detected
 * with isSearchClosed. Adapter work is cancelled on pause and on back.
 */
package com.sollaren.customappbuilder.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.CustomList
import com.sollaren.customappbuilder.models.CustomListDataRow
import com.sollaren.customappbuilder.ui.adapter.CustomCustomListSearchAdapter
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

/**
 * The activity is both the adapter's click listener and the TextWatcher of the search field, so
 * row taps and edits arrive here directly.
 */
class CustomListSearchActivity : BaseActionBarActivity(), CustomCustomListSearchAdapter.ClickListener, TextWatcher {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: LinearLayoutManager
    /**
     * Declared as a plain adapter and cast to CustomCustomListSearchAdapter wherever filter,
     * cancel or the scroll listener is needed. It is only assigned when all the required extras
     * are present.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        setContentView(R.layout.activity_custom_list_search)

        Utilities.setTheme(this)

        // Title and caption are optional extras; when either is absent, the layout's value is left
        // unchanged.
        if (intent.hasExtra(TITLE)) {
            Utilities.setTitle(this, intent.getStringExtra(TITLE))
        }

        if (intent.hasExtra(CAPTION)) {
            val caption: TextViewRobotoBold = findViewById(ViewIds.activityCustomListSearchCaption)
            caption.text = intent.getStringExtra(CAPTION)
        }

        viewManager = LinearLayoutManager(this)
        recyclerView = findViewById<RecyclerView>(ViewIds.activityCustomListSearchList).apply {
            setHasFixedSize(true)

            // Use a linear layout manager
            layoutManager = viewManager

            // Add a divider
            val dividerItemDecoration: DividerItemDecoration = DividerItemDecoration(this@CustomListSearchActivity, LinearLayoutManager.VERTICAL)
            val customListRowDividerResId: Int = R.drawable.list_row_divider
            val drawable: Drawable? = ContextCompat.getDrawable(this@CustomListSearchActivity, customListRowDividerResId)
            // When the divider drawable cannot be loaded, the decoration keeps its default divider
            // instead of failing.
            if (drawable != null) {
                dividerItemDecoration.setDrawable(drawable)
            }
            addItemDecoration(dividerItemDecoration)
        }

        // ID, COLUMN_INDEX and VERSION must all be present. Without any one of them, no adapter,
        // text listener or scan button handler is set up and no search runs.
        if (intent.hasExtra(ID) && intent.hasExtra(COLUMN_INDEX) && intent.hasExtra(VERSION)) {
            // The empty-message and loading views are inflated against the list for their layout
            // params but left unattached, and the adapter takes ownership of showing them.
            viewAdapter = CustomCustomListSearchAdapter(
                    this,
                    intent.getLongExtra(ID, -1),
                    intent.getIntExtra(COLUMN_INDEX, 0),
                    intent.getStringExtra(VERSION),
                    viewManager,
                    this,
                    getEmptyListView(this, recyclerView),
                    getLoadingProgressView(this, recyclerView))

            recyclerView.apply {
                adapter = viewAdapter
                // The adapter supplies its own scroll listener, which it receives from the list's
                // scroll events.
                addOnScrollListener((viewAdapter as CustomCustomListSearchAdapter).getOnScrollListener())
            }

            findViewById<EditText>(ViewIds.activityCustomListSearchField)
                    .addTextChangedListener(this)

            // The scan button opens ScannerActivity under SCAN_RESULT_CODE, and its answer comes
            // back through onActivityResult.
            findViewById<ImageView>(ViewIds.activityCustomListScanButton)
                    .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivityForResult(
                            Intent(this@CustomListSearchActivity, ScannerActivity::class.java)
                                    .apply {
                                putExtra("default_single_generic_scan", true)
                            },
                            SCAN_RESULT_CODE)
                }
            })

            // An initial filter with an empty value and no injection fills the list before the
            // user types anything.
            filter()
        }
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?) {
        Log.debug("onActivityResult - requestCode: {} resultCode: {}",
                requestCode,
                resultCode)

        // Only RESULT_OK for SCAN_RESULT_CODE is handled. A cancelled scan, other request codes or
        // a missing scan_data extra leave the field untouched.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                SCAN_RESULT_CODE -> {
                    data?.let {
                        val scans = data.getStringArrayListExtra("scan_data")

                        scans?.let {
                            // The scanned values are written to the log only in internal builds;
                            // other builds log just the word scan.
                            Log.debug("onActivityResult - ${
                            if (BuildConfigUtils.isCabInternal()) {
                                "scans: $scans"
                            }
                            else {
                                "scan"
                            }
                            }")

                            // Only the first value is used. For example, scans ["A1", "B2"] inject
                            // "A1", while an empty list injects nothing.
                            if (scans.size > 0) {
                                injectScannedValue(scans[0])
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * super.onBackPressed finishes the activity. The SEARCH_CLOSED broadcast then tells the
     * receiver that no row was chosen, and cancel stops the adapter's pending work.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        sendBroadcast(closeSearch = true)

        (viewAdapter as CustomCustomListSearchAdapter).cancel()
    }

    override fun onClick(selectedRow: CustomListDataRow) {
        // The row is sent as Gson JSON, which getSelectedRow reads back with the same
        // BaseModel.getGson().
        sendBroadcast(selectedRow = selectedRow)

        // The activity finishes right after the row is broadcast, so this path sends no
        // SEARCH_CLOSED message.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button is routed through onBackPressed, so it also sends SEARCH_CLOSED and
        // cancels the adapter.
        return when (item.getItemId()) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Cancelling here stops adapter work whenever the screen leaves the foreground, which also
     * happens on the way to finishing.
     */
    override fun onPause() {
        super.onPause()

        (viewAdapter as CustomCustomListSearchAdapter).cancel()
    }

    /**
     * With the default arguments this means an empty search and no injection, which is the initial
     * load.
     */
    private fun filter(value: String = "",
                       injection: Boolean = false) {
        (viewAdapter as CustomCustomListSearchAdapter).filter(value, injection)
    }

    /**
     * Both helper views are inflated with attachToRoot false, so they take the list's layout
     * params without being added to it.
     */
    private fun getEmptyListView(
            context: Context,
            parent: ViewGroup): View {
        return LayoutInflater.from(context)
                .inflate(
                        R.layout.custom_list_empty_message,
                        parent,
                        false)
    }

    private fun getLoadingProgressView(
            context: Context,
            parent: ViewGroup): View {
        return LayoutInflater.from(context)
                .inflate(
                        R.layout.custom_list_loading_progress_indicator,
                        parent,
                        false)
    }

    /**
     * The watcher is removed while the text is set, so setText does not also fire onTextChanged
     * and a second, non-injected filter. The cursor is moved to the end, a single filter runs with
     * injection true, and the watcher is restored afterwards.
     */
    private fun injectScannedValue(value: String) {
        val field: EditText = findViewById(ViewIds.activityCustomListSearchField)

        field.removeTextChangedListener(this)
        field.setText(value)
        field.setSelection(field.getText().length)
        filter(value, true)
        field.addTextChangedListener(this)
    }

    /**
     * Each broadcast carries exactly one of the two extras: SEARCH_CLOSED when closeSearch is
     * true, otherwise SELECTED_ROW holding the row as Gson JSON.
     */
    private fun sendBroadcast(
            selectedRow: CustomListDataRow? = null,
            closeSearch: Boolean = false) {
        Intent(CUSTOM_LIST_BROADCAST).apply {
            if (closeSearch) {
                putExtra(SEARCH_CLOSED, true)
            }
            else {
                putExtra(SELECTED_ROW, BaseModel.getGson().toJson(selectedRow))
            }
        }
                .also { intent ->
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
    }

    /**
     * Only onTextChanged reacts to edits; the other two TextWatcher callbacks do nothing.
     */
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int) {
    }

    override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int) {
        // Every edit refilters the list with the field's whole current text, not only the changed
        // part.
        filter(charSequence.toString())
    }

    companion object {

        /**
         * Caption parameter - not required.
         */
        const val CAPTION = "caption"
        /**
         * Column index parameter - required.
         */
        const val COLUMN_INDEX = "column_index"
        /**
         * Custom list ID parameter - required.
         */
        const val ID = "id"

        /**
         * Selected row parameter.
         */
        const val SELECTED_ROW = "selected_row"
        /**
         * Search closed parameter.
         */
        const val SEARCH_CLOSED = "search_closed"
        /**
         * Title parameter - not required.
         */
        const val TITLE = "title"
        /**
         * Version parameter - required.
         */
        const val VERSION = "version"

        /**
         * Broadcast message filter.
         */
        const val CUSTOM_LIST_BROADCAST = "com.sollaren.customappbuilder.CUSTOM_LIST_BROADCAST"
        /**
         * Request code that links the scanner launch to its result in onActivityResult.
         */
        const val SCAN_RESULT_CODE = 1

        /**
         * Reads back the JSON written in sendBroadcast using the same Gson instance. Check
         * isSearchClosed first, because the closing broadcast carries no row.
         */
        @JvmStatic
        fun getSelectedRow(intent: Intent): CustomListDataRow {
            return BaseModel.getGson().fromJson(intent.getStringExtra(SELECTED_ROW), CustomListDataRow::class.java)
        }

        /**
         * Only the presence of the extra matters; its boolean value is never read.
         */
        @JvmStatic
        fun isSearchClosed(intent: Intent): Boolean {
            return intent.hasExtra(SEARCH_CLOSED)
        }

        /**
         * The checks run in a fixed order, and the first one that fails shows a message and
         * returns before anything is started. Only the missing-list case is also reported to
         * Analytics.
         */
        @Suppress("unused")
        @JvmStatic
        fun showCustomListSearchScreen(
                context: Context,
                title: String,
                caption: String,
                id: Long,
                columnIndex: Int,
                broadcastReceiver: BroadcastReceiver) {
            val customList: CustomList? = DataAccess.getInstance().getCustomList(id)

            if (customList == null) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_not_found))

                Log.error("showCustomListSearchScreen(): Could not find custom list, ID={}", id)

                Analytics.customListError(true)

                return
            }

            if (!customList.isEngineVersionSupported()) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_engine_error))

                Log.error("showCustomListSearchScreen(): Custom list engine version not supported, ID={}, {}", id, customList.getEngineVersionsStr())

                return
            }

            if (!NetworkMonitor.getInstance().isNetworkDataAvailable) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_no_network))

                return
            }

            Intent(context, CustomListSearchActivity::class.java).apply {
                putExtra(TITLE, title)
                putExtra(CAPTION, caption)
                putExtra(ID, id)
                putExtra(COLUMN_INDEX, columnIndex)
                // The version comes from the stored list just checked, so the adapter searches
                // that same version.
                putExtra(VERSION, customList.version)
            }
                    .also { intent ->
                        context.startActivity(intent)

                        // The caller's receiver is registered with LocalBroadcastManager after the
                        // activity is started and is not unregistered here, so the caller owns its
                        // removal.
                        LocalBroadcastManager.getInstance(context)
                                .registerReceiver(
                                        broadcastReceiver,
                                        IntentFilter(CUSTOM_LIST_BROADCAST))
                    }
        }
    }
}
