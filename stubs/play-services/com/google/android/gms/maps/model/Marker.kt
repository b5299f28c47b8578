// Stand-in for the Google Play services Marker (the map draws nothing).
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng, val title: String?)
