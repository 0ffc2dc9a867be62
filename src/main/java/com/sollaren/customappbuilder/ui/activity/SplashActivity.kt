package com.sollaren.customappbuilder.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import app.resource.ids.ViewIds
import com.sollaren.customappbuilder.data.DataUpdater
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

/**
 * Activity for the loading screen.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Receives the startup complete event from the main app.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // only handle intents intended for us
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE", null)) {
                return
            }

            // display the main screen
            closeAndShowMainActivity()
        }
    }

    /**
     * Activity lifecycle method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bind to the splash layout
        setContentView(R.layout.activity_splash)

        // add a broadcast receiver so that we can listen for events from the main app; registered before the check
        // below, so a startup that completes in between is not missed
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE"))

        // if our previous activity lifecycle has already completed a startup, skip the splash and go directly to the main app
        if (MainApp.getInstance().isAppStartupComplete) {
            // The receiver is removed first, so a broadcast still on its way does not open the main screen twice.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
            closeAndShowMainActivity()
            // Returning here skips the label.
            return
        }

        // displays the "Updating" label if doing a data update on launch or displays the "Loading" label if the app is just doing a normal startup (i.e. the app was not previously closed)
        enableActivityLabel()
    }

    /**
     * Activity lifecycle method.
     */
    override fun onDestroy() {
        super.onDestroy()

        // remove the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Closes the splash screen and shows the main activity.
     */
    private fun closeAndShowMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps Back in the main screen from returning to the splash.
        finish()
    }

    /**
     * Determines if we are doing an initial data load/update and shows the appropriate activity label on this activity.
     */
    private fun enableActivityLabel() {

        // determine whether to show the "Updating" or "Loading" label
        if (isUpdating()) {
            // A missing dataUpdatedAt reads as -1, so isUpdating is true and the updating label
            // stays. Any stored value shows the loading label instead.
            findViewById<TextView>(ViewIds.splashLoadingLabel).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.splashUpdatingLabel).visibility = View.GONE
        }
    }

    /**
     * Determines if we are doing an initial data load/update.
     */
    private fun isUpdating() = getSharedPreferences(DataUpdater.SHARED_PREF_KEY, Context.MODE_PRIVATE).getLong(DataUpdater.DATA_UPDATED_AT_KEY, -1L) == -1L
}
