// Stand-in for the Google Play services OnMapReadyCallback (the map draws nothing).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
