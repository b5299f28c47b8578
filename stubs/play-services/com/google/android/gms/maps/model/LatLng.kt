// Stand-in for the Google Play services LatLng (the map draws nothing).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
