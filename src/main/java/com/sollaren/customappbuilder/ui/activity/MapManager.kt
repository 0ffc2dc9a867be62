/*
 * Wraps a Google Map that lives in a SupportMapFragment. The constructor finds the fragment by id
 * and asks for the map asynchronously. onMapReady then stores the map, sets its UI controls, marks
 * the manager ready and tells the listener once the activity is resumed. addMarker drops a marker
 * at each point and joins it to the previous point with a line, so repeated calls draw a path in
 * call order. zoomToMarkers fits the camera to every stored marker. Both methods do nothing until
 * the map is ready.
 */
package com.sollaren.customappbuilder.ui.activity

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class MapManager(
    private val fragmentActivity: FragmentActivity,
    private val mapFragmentId: Int,
    private val listener: Listener) : OnMapReadyCallback
{
    private lateinit var googleMap : GoogleMap
    // Holds the point from the last addMarker call. It is null before the first call, so the first
    // point gets a marker but no line.
    private var lastLatLng : LatLng? = null
    private val markers = mutableListOf<Marker>()

    var mapReady = false

    companion object {
        private const val POLYLINE_STROKE_WIDTH_PX = 10f
    }

    private fun createMap(activity: FragmentActivity) {
        // If no fragment has this id, the safe call skips getMapAsync, so mapReady stays false and
        // every public call does nothing.
        val fragment = activity.supportFragmentManager.findFragmentById(mapFragmentId) as SupportMapFragment?
        fragment?.getMapAsync(this)
    }

    fun addMarker(
        latitude: Double,
        longitude: Double
    ) {
        if (!mapReady)
            return

        val latLng = LatLng(latitude, longitude)

        val marker = googleMap.addMarker(
            MarkerOptions()
                .position(latLng)
        )

        // A marker the map does not return is left out of the zoom bounds, but lastLatLng still
        // moves to it below.
        if (marker != null)
            markers.add(marker)

        val prevLatLng = lastLatLng

        if (prevLatLng != null) {
            val polylineOptions = PolylineOptions()
                    .add(prevLatLng, latLng)
                    .color(fragmentActivity.getColor(R.color.map_line_color))
                    .width(POLYLINE_STROKE_WIDTH_PX)

            googleMap.addPolyline(polylineOptions)
        }

        lastLatLng = latLng
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.uiSettings.isCompassEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = true
        googleMap.uiSettings.isMapToolbarEnabled = false
        mapReady = true

        // The map can be ready while the activity is paused. This waits for the resumed state
        // before calling the listener.
        fragmentActivity.lifecycleScope.launchWhenResumed {
            listener.onMapReady()
        }
    }

    fun zoomToMarkers() {
        if (!mapReady || markers.size <= 0)
            return

        val builder = LatLngBounds.Builder()

        for (m in markers)
            builder.include(m.position)

        val bounds = builder.build()

        // Keeps 50dp of space between the outermost markers and the map edge.
        val padding = Utilities.convertDpToPixels(50f, fragmentActivity)
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)

        googleMap.moveCamera(cu)
    }

    init {
        createMap(fragmentActivity)
    }

    interface Listener {
        fun onMapReady()
    }
}
