/*
 * Shows stored location history as markers on a map. The history read starts only when MapManager
 * reports the map ready through onMapReady. The view model's LiveData then delivers the list to
 * populateMapWithLocationMarkers, which adds one marker per item and zooms to fit them.
 */
package com.sollaren.customappbuilder.ui.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.LocationHistoryItem
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModel
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModelFactory
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

class LocationHistoryActivity : BaseActionBarActivity(), MapManager.Listener {

    private lateinit var mapManager : MapManager
    private lateinit var locationHistoryViewModel : LocationHistoryViewModel

    private fun populateMapWithLocationMarkers(history: List<LocationHistoryItem>) {

        // Nothing is drawn before the map is ready or for an empty list. Since onMapReady launches
        // the read, history delivered too early is fetched again once the map exists.
        if (!mapManager.mapReady || history.isEmpty()) {
            return
        }

        for (item in history) {
            mapManager.addMarker(item.latitude, item.longitude)
        }

        // Fits the camera to every marker that was just added.
        mapManager.zoomToMarkers()

        val count = history.size
        // Logs the count plus the first and last items' timestamps under the Min and Max labels.
        Log.debug("populateMapWithLocationMarkers(): Count={}, Min Ts={}, Max Ts={}", count,
                if (count > 0) CustomDateTime(history[0].timestamp) else "",
                if (count > 0) CustomDateTime(history[count - 1].timestamp) else "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_history)

        Utilities.setTheme(this)
        Utilities.setTitle(this, getString(R.string.location_history))

        // Set up the view model
        val factory = LocationHistoryViewModelFactory(applicationContext, DataAccess.getInstance())
        locationHistoryViewModel = ViewModelProvider(this, factory).get(LocationHistoryViewModel::class.java)
        // The observer is registered before mapManager is assigned. LiveData delivers only once
        // the activity is started, after onCreate has set it.
        locationHistoryViewModel.history.observe(this, Observer {
            populateMapWithLocationMarkers(it)
        })

        mapManager = MapManager(this, R.id.locationHistoryMap, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each time the map becomes ready, the history is read again and drawn on it.
     */
    override fun onMapReady() {
        // The map has been initialized
        locationHistoryViewModel.launchReadLocationHistory()
    }
}
