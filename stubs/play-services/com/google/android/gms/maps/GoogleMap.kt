// Stand-in for the Google Play services GoogleMap: it keeps its markers and camera and draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    private val markerList = ArrayList<Marker>()

    /** The markers added since the last clear(), oldest first (the stand-in's own getter). */
    val markers: List<Marker>
        get() = markerList.toList()

    var mapType: Int = MAP_TYPE_NORMAL

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0))
        private set

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!, options.title)
        markerList.add(marker)
        return marker
    }

    fun clear() {
        markerList.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}
