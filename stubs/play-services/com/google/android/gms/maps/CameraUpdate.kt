// Stand-in for the Google Play services CameraUpdate (the map draws nothing).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng)
