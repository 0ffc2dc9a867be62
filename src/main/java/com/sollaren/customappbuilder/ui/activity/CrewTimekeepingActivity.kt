/*
 * Hosts the crew timekeeping navigation graph and routes back presses and new intents to the
 * fragment on top of it. onCreate reads an optional Module from the intent and passes its company
 * module id and version to the graph's start destination. The companion's failure notification
 * opens this activity with the same MODULE extra, so tapping it leads back into that flow. Back
 * presses either leave the activity or pop the graph, depending on which fragment is last in the
 * host's child fragment manager. A new intent only refreshes the landing screen's crew list.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment
import com.sollaren.customappbuilder.ui.fragment.CrewTimekeepingLandingFragment
import com.sollaren.customappbuilder.utilities.NotificationMgr
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import org.slf4j.LoggerFactory

class CrewTimekeepingActivity : BaseActionBarActivity() {

    companion object {
        private val Log = LoggerFactory.getLogger(CrewTimekeepingActivity::class.java)

        /**
         * Intent and argument keys: MODULE carries the serialized Module into this activity, while
         * COMPANY_MODULE_ID and MODULE_VERSION name the start arguments that onCreate hands to the
         * navigation graph.
         */
        const val COMPANY_MODULE_ID = "company_module_id"
        const val MODULE = "module"
        const val MODULE_VERSION = "module_version"

        @JvmStatic
        fun createCrewTimekeepingSubmissionFailedNotification(context: Context, moduleId: Long) {
            Log.debug("createCrewTimekeepingSubmissionFailedNotification(): Enter")

            // The intent is built on the application context and gets FLAG_ACTIVITY_NEW_TASK,
            // which an activity started from outside an activity context needs. The module is
            // attached so onCreate can rebuild the graph arguments.
            val intent = Intent(MainApp.getAppContext(), CrewTimekeepingActivity::class.java)
            val module = DataAccess.getInstance().getModule(moduleId)

            intent.putExtra(MODULE, module)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            NotificationMgr.createNotification(
                context,
                1005,
                context.getString(R.string.crew_timekeeping_failure_notification1),
                context.getString(R.string.crew_timekeeping_failure_notification2),
                null,
                true,
                false,
                false,
                -1L,
                true,
                "cab_high_importance_channel",
                intent)

            // Only when the location service exists is its GPS notification pointed at this
            // screen. The same module goes along in a bundle under the MODULE key.
            MainApp.getInstance().locationService?.let {
                Log.debug("createCrewTimekeepingSubmissionFailedNotification(): Mapping GPS notification to crew timekeeping screen")

                val bundle = Bundle()
                bundle.putSerializable(MODULE, module)
                it.enableCrewTimekeepingScreenNotification(bundle)
            }
        }
    }

    override fun onBackPressed() {

        Log.debug("onBackPressed(): Enter")

        // Treats the activity's first fragment as the NavHostFragment and its last child as the
        // visible destination. If either is missing, the press is consumed and nothing happens.
        val navHost = supportFragmentManager.fragments.firstOrNull() as? NavHostFragment
        navHost?.let {

            val topLevelFragment = it.childFragmentManager.fragments.lastOrNull()
            topLevelFragment?.let {

                // The landing screen and an alert dialog get default back handling, which leaves
                // the activity. Any deeper destination pops one entry off the navigation back
                // stack instead.
                when (topLevelFragment) {

                    is CrewTimekeepingLandingFragment -> {
                        Log.debug("onBackPressed(): Landing fragment showing - onBackPressed()")
                        super.onBackPressed()
                    }

                    is AlertDialogFragment -> {
                        Log.debug("onBackPressed(): Alert dialog fragment showing - onBackPressed()")
                        super.onBackPressed()
                    }

                    else -> {
                        Log.debug("onBackPressed(): Landing fragment not showing - popBackStack()")
                        navHost.navController.popBackStack()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")
        
        setContentView(R.layout.activity_crew_timekeeping)

        Utilities.setTheme(this)
        Utilities.setTitle(this, getString(R.string.crew_timekeeping))

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_crew_timekeeping) as NavHostFragment
        val navController = navHostFragment.navController

        val navGraph = navController.navInflater.inflate(R.navigation.navigation_crew_timekeeping)
        // A missing module extra gives a company module id of 0 and a null version in the start
        // arguments.
        val module = intent.getSerializableExtra(CrewTimekeepingActivity.MODULE) as Module?

        val bundle = Bundle().apply {
            putLong(CrewTimekeepingActivity.COMPANY_MODULE_ID, module?.companyModuleId ?: 0)
            putString(CrewTimekeepingActivity.MODULE_VERSION, module?.version ?: null)
        }

        // Passing the bundle to setGraph makes these values the start destination's arguments.
        navController.setGraph(navGraph, bundle)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.debug("onNewIntent(): Enter")

        val navHostFragment = supportFragmentManager.fragments.firstOrNull() as? NavHostFragment
        navHostFragment?.let {

            val topLevelFragment = it.childFragmentManager.fragments.lastOrNull()
            topLevelFragment?.let {

                // The new intent's extras are not read here. A landing screen on top reloads its
                // crew members, and any other screen is left unchanged.
                if (topLevelFragment is CrewTimekeepingLandingFragment) {
                    Log.debug("onNewIntent(): Landing fragment showing - refreshCrewMembers()")
                    topLevelFragment.refreshCrewMembers()
                }
            }
        }
    }
}
