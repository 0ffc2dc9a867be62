/*
 * Serves as the base for menu screens: it builds the options menu with a search box and sets item
 * visibility from build and device flags. It also feeds search text and badge broadcasts into
 * ModuleMenuViewModel. Each search text change calls filter; a local broadcast with one of three
 * badge actions calls launchUpdateBadgeCount with that action. Subclasses register the badge
 * receiver through registerBadgeUpdateBroadcastReceiver, and onDestroyView unregisters it.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.ui.dialog.DialogInfo
import com.sollaren.customappbuilder.ui.viewmodel.ModuleMenuViewModel
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

open class BaseMenuFragment :
    Hilt_BaseMenuFragment(),
    SearchView.OnQueryTextListener {
    protected lateinit var fragmentInterface: MainActivityInterface
    protected val moduleMenuViewModel: ModuleMenuViewModel by viewModels()
    protected var searchView: SearchView? = null
    private var dialogInfo: DialogInfo? = null
    /**
     * One-shot request read by onResume; it is reset before the search is cleared, so each set
     * clears the search once.
     */
    protected var needSearchClear: Boolean = false

    companion object {
        /**
         * The same three actions the receiver's IntentFilter lists; onReceive checks incoming
         * intents against this array.
         */
        private val badgeUpdateActions =
            arrayOf(
                "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE",
                "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE",
                "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE",
            )
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity does not implement MainActivityInterface.
        fragmentInterface = activity as MainActivityInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true)
        if (!Utilities.isTablet()) {
            // Phones may rotate freely; on tablets the activity keeps whatever orientation it
            // already requested.
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Uses local broadcasts only, not system-wide ones; onDestroyView undoes this registration.
     */
    protected fun registerBadgeUpdateBroadcastReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE")
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE")
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE")
        LocalBroadcastManager.getInstance(context).registerReceiver(
            badgeUpdateBroadcastReceiver,
            intentFilter,
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
        searchView = menu.findItem(R.id.main_menu_search).actionView as SearchView
        val sv: SearchView = searchView!!
        sv.setOnQueryTextListener(this)
        sv.queryHint = requireContext().getString(R.string.search)

        // On phones the logo is hidden while the search box is expanded and shown again on close;
        // returning false lets SearchView collapse as usual.
        if (!Utilities.isTablet()) {
            sv.setOnSearchClickListener {
                val activityCompat = requireActivity() as AppCompatActivity
                activityCompat.supportActionBar?.setDisplayUseLogoEnabled(false)
            }
            sv.setOnCloseListener {
                val activityCompat = requireActivity() as AppCompatActivity
                activityCompat.supportActionBar?.setDisplayUseLogoEnabled(true)
                false
            }
        }
        // Text and hint take the accent colour; Color.parseColor throws IllegalArgumentException
        // if accentTextColor is not a colour string it can parse.
        val searchEditText = sv.findViewById<View>(R.id.search_src_text) as EditText
        searchEditText.setTextColor(
            Color.parseColor(
                DataAccess.getInstance().accentTextColor,
            ),
        )
        searchEditText.setHintTextColor(Color.parseColor(DataAccess.getInstance().accentTextColor))
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The Sentrify item shows only when the device supports it and this package is registered
        // with it.
        menu
            .findItem(R.id.main_menu_disable_sentrify)
            .isVisible =
            SonimSentrifyManager.isSentrifySupported() && SonimSentrifyManager.isRegistered(
                "com.att.workforcemanager",
            )
        // The literal comparison is always true, so the language item is hidden whenever the build
        // is not Encore based.
        if (!BuildConfigUtils.isEncoreBased() && "attBase" != "internalBase") {
            menu.findItem(R.id.main_menu_select_language).isVisible = false
        }
        // The first comparison is always false, so the whole chain is false and this block leaves
        // the web portal item unchanged.
        if ("attBase" != "attBase" && "attBase" != "attFedrampgovt" && "attBase" != "attFedrampcomm" &&
            !BuildConfigUtils.isEncoreBased() && "attBase" != "vodafoneBase" && "attBase" != "internalBase"
        ) {
            menu.findItem(R.id.main_menu_web_portal).isVisible = false
        }
        if (!BuildConfigUtils.isSecure()) {
            menu.findItem(R.id.main_menu_change_password).isVisible = false
        }
        if (BuildConfigUtils.isCabInternal()) {
            val forcePingRateItem = menu.findItem(R.id.main_menu_force_ping_rate)
            // The title flips with the stored flag: resume_intelligent_tracking while
            // forcePingRate is true, force_ping_rate otherwise.
            val forcePingRateItemTitleResource =
                if (DataAccess.getInstance().forcePingRate) {
                    R.string.resume_intelligent_tracking
                } else {
                    R.string.force_ping_rate
                }
            forcePingRateItem.setTitle(forcePingRateItemTitleResource)
            forcePingRateItem.setVisible(true)
            val useSimulatedCardReaderItem = menu.findItem(R.id.main_menu_use_simulated_card_reader)
            useSimulatedCardReaderItem.setChecked(
                DataAccess.getInstance().useSimulatedCardReader,
            )
            useSimulatedCardReaderItem.setVisible(true)
        }
    }

    private val badgeUpdateBroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // Returns early unless Utilities.validateIntentAction accepts the intent against
                // badgeUpdateActions; the action is forwarded with !! only after that check.
                if (!Utilities.validateIntentAction(intent, null, badgeUpdateActions)) {
                    return
                }
                moduleMenuViewModel.launchUpdateBadgeCount(intent.action!!)
            }
        }

    private fun unRegisterBadgeUpdateBroadcastReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeUpdateBroadcastReceiver)
    }

    /**
     * Filtering already runs on every text change; false leaves submit to SearchView's default
     * handling.
     */
    override fun onQueryTextSubmit(queryText: String): Boolean {
        return false
    }

    override fun onQueryTextChange(queryText: String): Boolean {
        // Runs on each keystroke, including the empty query set by clearSearchText.
        moduleMenuViewModel.filter(queryText)
        return false
    }

    override fun onResume() {
        super.onResume()
        if (needSearchClear) {
            needSearchClear = false
            clearSearchText()
            Utilities.hideKeyboard(requireContext(), requireView())
        }
    }

    override fun onStop() {
        super.onStop()
        closeInfoDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unRegisterBadgeUpdateBroadcastReceiver(requireContext())
    }

    private fun closeInfoDialog() {
        // Only the last dialog made by showInfoDialog is tracked; nothing happens if none was
        // shown or it is already closed.
        if (dialogInfo != null && dialogInfo!!.isShowing()) {
            dialogInfo!!.dismiss()
        }
    }

    private fun clearSearchText() {
        if (searchView != null) {
            searchView!!.setQuery("", false)
            // Collapses the box back to its icon after the query is emptied without submitting.
            searchView!!.isIconified = true
        }
    }

    fun showInfoDialog(): Boolean {
        if (!requireActivity().isFinishing) {
            // Each call builds a new DialogInfo and replaces the reference kept for
            // closeInfoDialog.
            dialogInfo = DialogInfo(requireActivity(), 2, null, null)
            dialogInfo?.show()
            return true
        }
        // No dialog is made while the activity is finishing; the false result tells the caller
        // nothing was shown.
        return false
    }
}
